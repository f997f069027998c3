/*
 * Holds the five fields of a RouteLeg, all nullable, with field-wise equals, hashCode and
 * toString. toBuilder copies them into a RouteLegBuilder.
 */
package ai.garvevel.kits.directions.models;

import ai.garvevel.kits.directions.models.literals.Distance;
import ai.garvevel.kits.directions.models.literals.Duration;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Immutable value behind RouteLeg, holding a leg's raw distance and duration, its summary text,
 * its steps and its annotation. The package-private constructor is the only way in and checks
 * nothing, so callers must null-test every accessor. toBuilder passes this instance to
 * RouteLegBuilder, which is how a changed leg is made, since these fields never change after
 * construction.
 */
abstract class $AutoValue_RouteLeg extends RouteLeg {

  private final Distance rawDistance;
  private final Duration rawDuration;
  private final String summary;
  private final List<LegStep> steps;
  private final LegAnnotation annotation;

  $AutoValue_RouteLeg(
      @Nullable Distance rawDistance,
      @Nullable Duration rawDuration,
      @Nullable String summary,
      @Nullable List<LegStep> steps,
      @Nullable LegAnnotation annotation) {
    this.rawDistance = rawDistance;
    this.rawDuration = rawDuration;
    this.summary = summary;
    // The list reference is stored as given, not copied, so whatever the caller later does to that
    // list is what steps(), equals and hashCode see.
    this.steps = steps;
    this.annotation = annotation;
  }

  @Override
  @Nullable
  public Distance rawDistance() {
    return rawDistance;
  }

  @Override
  @Nullable
  public Duration rawDuration() {
    return rawDuration;
  }

  @Override
  @Nullable
  public String summary() {
    return summary;
  }

  @Override
  @Nullable
  public List<LegStep> steps() {
    return steps;
  }

  @Override
  @Nullable
  public LegAnnotation annotation() {
    return annotation;
  }

  @Override
  public String toString() {
    return "RouteLeg{"
        + "rawDistance=" + rawDistance + ", "
        + "rawDuration=" + rawDuration + ", "
        + "summary=" + summary + ", "
        + "steps=" + steps + ", "
        + "annotation=" + annotation
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RouteLeg) {
      RouteLeg that = (RouteLeg) o;
      // Each field is compared through the other leg's accessors, with null matching only null.
      // steps relies on List.equals, which compares element by element in order, so the same steps
      // in another order make the legs unequal.
      return ((this.rawDistance == null) ? (that.rawDistance() == null) : this.rawDistance.equals(that.rawDistance()))
           && ((this.rawDuration == null) ? (that.rawDuration() == null) : this.rawDuration.equals(that.rawDuration()))
           && ((this.summary == null) ? (that.summary() == null) : this.summary.equals(that.summary()))
           && ((this.steps == null) ? (that.steps() == null) : this.steps.equals(that.steps()))
           && ((this.annotation == null) ? (that.annotation() == null) : this.annotation.equals(that.annotation()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Start at 1, then for each of the five fields in declaration order multiply by 1000003 and
    // XOR its hash, with 0 for null. It uses the same field set as equals, so equal legs hash
    // alike. Int overflow wraps silently: the second multiply already passes the int range.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (rawDistance == null) ? 0 : rawDistance.hashCode();
    h$ *= 1000003;
    h$ ^= (rawDuration == null) ? 0 : rawDuration.hashCode();
    h$ *= 1000003;
    h$ ^= (summary == null) ? 0 : summary.hashCode();
    h$ *= 1000003;
    h$ ^= (steps == null) ? 0 : steps.hashCode();
    h$ *= 1000003;
    h$ ^= (annotation == null) ? 0 : annotation.hashCode();
    return h$;
  }

  @Override
  public RouteLeg.Builder toBuilder() {
    return new RouteLegBuilder(this);
  }
}
