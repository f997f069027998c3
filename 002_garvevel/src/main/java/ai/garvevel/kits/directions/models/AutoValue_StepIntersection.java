/*
 * The value class behind StepIntersection: seven nullable fields with field-wise equals, hashCode
 * and toString.
 */
package ai.garvevel.kits.directions.models;

import ai.garvevel.kits.directions.models.literals.Coordinate;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Immutable holder for one intersection of a step. Lists and the coordinate are stored by
 * reference and never copied.
 */
final class AutoValue_StepIntersection extends StepIntersection {

  /**
   * May be null; equality is delegated to Coordinate.equals.
   */
  private final Coordinate rawLocation;
  private final List<Integer> bearings;
  private final List<String> classes;
  private final List<Boolean> entry;
  /**
   * Boxed values, so equals compares them with Integer.equals rather than ==. This matters for
   * values outside the small-integer cache, where two equal Integers can be different objects.
   */
  private final Integer in;
  private final Integer out;
  private final List<IntersectionLanes> lanes;

  /**
   * No argument is checked; any field, including the coordinate, may be null.
   */
  AutoValue_StepIntersection(
      @Nullable Coordinate rawLocation,
      @Nullable List<Integer> bearings,
      @Nullable List<String> classes,
      @Nullable List<Boolean> entry,
      @Nullable Integer in,
      @Nullable Integer out,
      @Nullable List<IntersectionLanes> lanes) {
    this.rawLocation = rawLocation;
    this.bearings = bearings;
    this.classes = classes;
    this.entry = entry;
    this.in = in;
    this.out = out;
    this.lanes = lanes;
  }

  @Override
  @Nullable
  public Coordinate rawLocation() {
    return rawLocation;
  }

  @Override
  @Nullable
  public List<Integer> bearings() {
    return bearings;
  }

  @Override
  @Nullable
  public List<String> classes() {
    return classes;
  }

  @Override
  @Nullable
  public List<Boolean> entry() {
    return entry;
  }

  @Override
  @Nullable
  public Integer in() {
    return in;
  }

  @Override
  @Nullable
  public Integer out() {
    return out;
  }

  @Override
  @Nullable
  public List<IntersectionLanes> lanes() {
    return lanes;
  }

  /**
   * Prints the fields in declaration order; a null field shows as null.
   */
  @Override
  public String toString() {
    return "StepIntersection{"
        + "rawLocation=" + rawLocation + ", "
        + "bearings=" + bearings + ", "
        + "classes=" + classes + ", "
        + "entry=" + entry + ", "
        + "in=" + in + ", "
        + "out=" + out + ", "
        + "lanes=" + lanes
        + "}";
  }

  /**
   * Equal only to another StepIntersection whose seven fields each match: both null, or equal by
   * their own equals.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof StepIntersection) {
      StepIntersection that = (StepIntersection) o;
      // The in and out indexes are compared with equals, so two separately parsed values of 200
      // still match.
      return ((this.rawLocation == null) ? (that.rawLocation() == null) : this.rawLocation.equals(that.rawLocation()))
           && ((this.bearings == null) ? (that.bearings() == null) : this.bearings.equals(that.bearings()))
           && ((this.classes == null) ? (that.classes() == null) : this.classes.equals(that.classes()))
           && ((this.entry == null) ? (that.entry() == null) : this.entry.equals(that.entry()))
           && ((this.in == null) ? (that.in() == null) : this.in.equals(that.in()))
           && ((this.out == null) ? (that.out() == null) : this.out.equals(that.out()))
           && ((this.lanes == null) ? (that.lanes() == null) : this.lanes.equals(that.lanes()));
    }
    return false;
  }

  /**
   * Mixes the seven field hashes in declaration order, multiplying by 1000003 before each XOR. A
   * null field adds 0, so a null list and an empty list (whose hash is 1) give different results.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (rawLocation == null) ? 0 : rawLocation.hashCode();
    h$ *= 1000003;
    h$ ^= (bearings == null) ? 0 : bearings.hashCode();
    h$ *= 1000003;
    h$ ^= (classes == null) ? 0 : classes.hashCode();
    h$ *= 1000003;
    h$ ^= (entry == null) ? 0 : entry.hashCode();
    h$ *= 1000003;
    h$ ^= (in == null) ? 0 : in.hashCode();
    h$ *= 1000003;
    h$ ^= (out == null) ? 0 : out.hashCode();
    h$ *= 1000003;
    h$ ^= (lanes == null) ? 0 : lanes.hashCode();
    return h$;
  }
}
