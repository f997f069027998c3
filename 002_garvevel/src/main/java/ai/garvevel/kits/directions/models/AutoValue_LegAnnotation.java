/*
 * The value class behind LegAnnotation: four nullable lists with field-wise equals, hashCode and
 * toString.
 */
package ai.garvevel.kits.directions.models;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Immutable holder of four per-leg lists. Each list is kept by reference, so later changes to a
 * caller's list show through here.
 */
final class AutoValue_LegAnnotation extends LegAnnotation {

  private final List<Double> distance;
  private final List<Double> duration;
  private final List<Double> speed;
  private final List<String> congestion;

  /**
   * Stores the four lists as given; any of them may be null.
   */
  AutoValue_LegAnnotation(
      @Nullable List<Double> distance,
      @Nullable List<Double> duration,
      @Nullable List<Double> speed,
      @Nullable List<String> congestion) {
    this.distance = distance;
    this.duration = duration;
    this.speed = speed;
    this.congestion = congestion;
  }

  @Override
  @Nullable
  public List<Double> distance() {
    return distance;
  }

  @Override
  @Nullable
  public List<Double> duration() {
    return duration;
  }

  @Override
  @Nullable
  public List<Double> speed() {
    return speed;
  }

  @Override
  @Nullable
  public List<String> congestion() {
    return congestion;
  }

  @Override
  public String toString() {
    return "LegAnnotation{"
        + "distance=" + distance + ", "
        + "duration=" + duration + ", "
        + "speed=" + speed + ", "
        + "congestion=" + congestion
        + "}";
  }

  /**
   * Two annotations are equal when each pair of lists is either both null or equal by List.equals,
   * meaning the same elements in the same order.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LegAnnotation) {
      LegAnnotation that = (LegAnnotation) o;
      return ((this.distance == null) ? (that.distance() == null) : this.distance.equals(that.distance()))
           && ((this.duration == null) ? (that.duration() == null) : this.duration.equals(that.duration()))
           && ((this.speed == null) ? (that.speed() == null) : this.speed.equals(that.speed()))
           && ((this.congestion == null) ? (that.congestion() == null) : this.congestion.equals(that.congestion()));
    }
    return false;
  }

  /**
   * Uses the same multiply-by-1000003-then-XOR scheme as the other value classes, in field order,
   * with a null list contributing 0.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (distance == null) ? 0 : distance.hashCode();
    h$ *= 1000003;
    h$ ^= (duration == null) ? 0 : duration.hashCode();
    h$ *= 1000003;
    h$ ^= (speed == null) ? 0 : speed.hashCode();
    h$ *= 1000003;
    h$ ^= (congestion == null) ? 0 : congestion.hashCode();
    return h$;
  }
}
