/*
 * The value class behind StepManeuver: the coordinate, which the constructor requires, and ten
 * nullable fields, with field-wise equals, hashCode and toString. toBuilder copies them into a
 * StepManeuverBuilder.
 */
package ai.garvevel.kits.directions.models;

import ai.garvevel.kits.directions.models.instruction.VoiceInstructions;
import ai.garvevel.kits.directions.models.literals.Coordinate;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Immutable holder for one maneuver. The coordinate is the only field that must be present; the
 * other ten may be null.
 */
final class AutoValue_StepManeuver extends StepManeuver {

  /**
   * Never null once construction succeeds, which is why equals and hashCode use it without a null
   * guard.
   */
  private final Coordinate coordinate;
  private final Double bearingBefore;
  private final Double bearing;
  private final Double bearingAfter;
  private final String instruction;
  private final String displayInstruction;
  private final List<VoiceInstructions> voiceInstructions;
  private final String type;
  private final String modifier;
  /**
   * Boxed, so it has three states: true, false, and null when absent.
   */
  private final Boolean muted;
  private final Integer exit;

  /**
   * Argument order must match what StepManeuverBuilder passes when it builds.
   */
  AutoValue_StepManeuver(
      Coordinate coordinate,
      @Nullable Double bearingBefore,
      @Nullable Double bearing,
      @Nullable Double bearingAfter,
      @Nullable String instruction,
      @Nullable String displayInstruction,
      @Nullable List<VoiceInstructions> voiceInstructions,
      @Nullable String type,
      @Nullable String modifier,
      @Nullable Boolean muted,
      @Nullable Integer exit) {
    // Checked before any field is assigned, so a builder that never received a coordinate fails
    // here with a NullPointerException reading "Null coordinate" instead of producing a maneuver.
    if (coordinate == null) {
      throw new NullPointerException("Null coordinate");
    }
    this.coordinate = coordinate;
    this.bearingBefore = bearingBefore;
    this.bearing = bearing;
    this.bearingAfter = bearingAfter;
    this.instruction = instruction;
    this.displayInstruction = displayInstruction;
    this.voiceInstructions = voiceInstructions;
    this.type = type;
    this.modifier = modifier;
    this.muted = muted;
    this.exit = exit;
  }

  /**
   * Not marked nullable, because the constructor check guarantees a value.
   */
  @Override
  public Coordinate coordinate() {
    return coordinate;
  }

  @Override
  @Nullable
  public Double bearingBefore() {
    return bearingBefore;
  }

  @Override
  @Nullable
  public Double bearing() {
    return bearing;
  }

  @Override
  @Nullable
  public Double bearingAfter() {
    return bearingAfter;
  }

  @Override
  @Nullable
  public String instruction() {
    return instruction;
  }

  @Override
  @Nullable
  public String displayInstruction() {
    return displayInstruction;
  }

  @Override
  @Nullable
  public List<VoiceInstructions> voiceInstructions() {
    return voiceInstructions;
  }

  @Override
  @Nullable
  public String type() {
    return type;
  }

  @Override
  @Nullable
  public String modifier() {
    return modifier;
  }

  @Override
  @Nullable
  public Boolean muted() {
    return muted;
  }

  @Override
  @Nullable
  public Integer exit() {
    return exit;
  }

  /**
   * Lists every field in declaration order; nested voice instructions appear through the list's
   * own toString.
   */
  @Override
  public String toString() {
    return "StepManeuver{"
        + "coordinate=" + coordinate + ", "
        + "bearingBefore=" + bearingBefore + ", "
        + "bearing=" + bearing + ", "
        + "bearingAfter=" + bearingAfter + ", "
        + "instruction=" + instruction + ", "
        + "displayInstruction=" + displayInstruction + ", "
        + "voiceInstructions=" + voiceInstructions + ", "
        + "type=" + type + ", "
        + "modifier=" + modifier + ", "
        + "muted=" + muted + ", "
        + "exit=" + exit
        + "}";
  }

  /**
   * Identity is checked first; otherwise the coordinate is compared and then each nullable field
   * as a both-null-or-equal pair, stopping at the first mismatch.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof StepManeuver) {
      StepManeuver that = (StepManeuver) o;
      // The coordinate is compared directly, without a null test, relying on the constructor's
      // check.
      return this.coordinate.equals(that.coordinate())
           && ((this.bearingBefore == null) ? (that.bearingBefore() == null) : this.bearingBefore.equals(that.bearingBefore()))
           && ((this.bearing == null) ? (that.bearing() == null) : this.bearing.equals(that.bearing()))
           && ((this.bearingAfter == null) ? (that.bearingAfter() == null) : this.bearingAfter.equals(that.bearingAfter()))
           && ((this.instruction == null) ? (that.instruction() == null) : this.instruction.equals(that.instruction()))
           && ((this.displayInstruction == null) ? (that.displayInstruction() == null) : this.displayInstruction.equals(that.displayInstruction()))
           && ((this.voiceInstructions == null) ? (that.voiceInstructions() == null) : this.voiceInstructions.equals(that.voiceInstructions()))
           && ((this.type == null) ? (that.type() == null) : this.type.equals(that.type()))
           && ((this.modifier == null) ? (that.modifier() == null) : this.modifier.equals(that.modifier()))
           && ((this.muted == null) ? (that.muted() == null) : this.muted.equals(that.muted()))
           && ((this.exit == null) ? (that.exit() == null) : this.exit.equals(that.exit()));
    }
    return false;
  }

  /**
   * Same mixing scheme as equals covers: start at 1, multiply by 1000003, then XOR each field's
   * hash in order. A null field adds 0.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // No null test is needed, for the same reason as in equals.
    h$ ^= coordinate.hashCode();
    h$ *= 1000003;
    h$ ^= (bearingBefore == null) ? 0 : bearingBefore.hashCode();
    h$ *= 1000003;
    h$ ^= (bearing == null) ? 0 : bearing.hashCode();
    h$ *= 1000003;
    h$ ^= (bearingAfter == null) ? 0 : bearingAfter.hashCode();
    h$ *= 1000003;
    h$ ^= (instruction == null) ? 0 : instruction.hashCode();
    h$ *= 1000003;
    h$ ^= (displayInstruction == null) ? 0 : displayInstruction.hashCode();
    h$ *= 1000003;
    h$ ^= (voiceInstructions == null) ? 0 : voiceInstructions.hashCode();
    h$ *= 1000003;
    h$ ^= (type == null) ? 0 : type.hashCode();
    h$ *= 1000003;
    h$ ^= (modifier == null) ? 0 : modifier.hashCode();
    h$ *= 1000003;
    h$ ^= (muted == null) ? 0 : muted.hashCode();
    h$ *= 1000003;
    h$ ^= (exit == null) ? 0 : exit.hashCode();
    return h$;
  }

  /**
   * Gives a builder pre-filled from this maneuver, so a changed copy can be built without touching
   * this one.
   */
  @Override
  public StepManeuver.Builder toBuilder() {
    return new StepManeuverBuilder(this);
  }
}
