/*
 * Holds the eighteen fields of a LegStep with field-wise equals, hashCode and toString. Only the
 * maneuver is required; the constructor rejects a null one. toBuilder copies the fields into a
 * LegStepBuilder.
 */
package ai.garvevel.kits.directions.models;

import ai.garvevel.kits.directions.models.instruction.BannerInstructions;
import ai.garvevel.kits.directions.models.instruction.VoiceInstructions;
import ai.garvevel.kits.directions.models.literals.Distance;
import ai.garvevel.kits.directions.models.literals.Duration;
import ai.garvevel.kits.directions.models.literals.RoadShield;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Immutable value behind LegStep for one step of a route leg. It holds the step's measures,
 * geometry string, names and pronunciations, the maneuver, its voice and banner instructions,
 * driving side, weight, intersections, exits and road shield. Values arrive only through the
 * package-private constructor, which leaves maneuver() safe to use without a null test, while
 * every other accessor may return null. equals, hashCode and toString all walk the fields in one
 * fixed order, and toBuilder hands the whole step to LegStepBuilder.
 */
abstract class $AutoValue_LegStep extends LegStep {

  /**
   * Each of these wraps a public Double, the distance in meters and the duration in seconds. The
   * wrapper and its value can each be null independently.
   */
  private final Distance rawDistance;
  private final Duration rawDuration;
  private final String geometry;
  private final String name;
  private final String ref;
  private final String destinations;
  private final String mode;
  private final String pronunciation;
  private final String rotaryName;
  private final String rotaryPronunciation;
  private final StepManeuver maneuver;
  /**
   * Both instruction lists are stored as given, not copied, so later changes to the caller's list
   * show through here.
   */
  private final List<VoiceInstructions> voiceInstructions;
  private final List<BannerInstructions> bannerInstructions;
  /**
   * Kept as a raw string. RoundaboutAngleResolver treats only the exact value "left" as left-hand
   * traffic; anything else, null included, counts as right-hand.
   */
  private final String drivingSide;
  /**
   * Boxed so that a missing weight stays null instead of reading as 0.
   */
  private final Double weight;
  private final List<StepIntersection> intersections;
  private final String exits;
  private final RoadShield roadShield;

  $AutoValue_LegStep(
      @Nullable Distance rawDistance,
      @Nullable Duration rawDuration,
      @Nullable String geometry,
      @Nullable String name,
      @Nullable String ref,
      @Nullable String destinations,
      @Nullable String mode,
      @Nullable String pronunciation,
      @Nullable String rotaryName,
      @Nullable String rotaryPronunciation,
      StepManeuver maneuver,
      @Nullable List<VoiceInstructions> voiceInstructions,
      @Nullable List<BannerInstructions> bannerInstructions,
      @Nullable String drivingSide,
      @Nullable Double weight,
      @Nullable List<StepIntersection> intersections,
      @Nullable String exits,
      @Nullable RoadShield roadShield) {
    this.rawDistance = rawDistance;
    this.rawDuration = rawDuration;
    this.geometry = geometry;
    this.name = name;
    this.ref = ref;
    this.destinations = destinations;
    this.mode = mode;
    this.pronunciation = pronunciation;
    this.rotaryName = rotaryName;
    this.rotaryPronunciation = rotaryPronunciation;
    // The fields above are assigned first, but the throw leaves the constructor, so no step with a
    // null maneuver is ever created.
    if (maneuver == null) {
      throw new NullPointerException("Null maneuver");
    }
    this.maneuver = maneuver;
    this.voiceInstructions = voiceInstructions;
    this.bannerInstructions = bannerInstructions;
    this.drivingSide = drivingSide;
    this.weight = weight;
    this.intersections = intersections;
    this.exits = exits;
    this.roadShield = roadShield;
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
  public String geometry() {
    return geometry;
  }

  @Override
  @Nullable
  public String name() {
    return name;
  }

  @Override
  @Nullable
  public String ref() {
    return ref;
  }

  @Override
  @Nullable
  public String destinations() {
    return destinations;
  }

  @Override
  @Nullable
  public String mode() {
    return mode;
  }

  @Override
  @Nullable
  public String pronunciation() {
    return pronunciation;
  }

  @Override
  @Nullable
  public String rotaryName() {
    return rotaryName;
  }

  @Override
  @Nullable
  public String rotaryPronunciation() {
    return rotaryPronunciation;
  }

  /**
   * Unlike the other accessors this one is never null, because of the constructor check.
   */
  @Override
  public StepManeuver maneuver() {
    return maneuver;
  }

  @Override
  @Nullable
  public List<VoiceInstructions> voiceInstructions() {
    return voiceInstructions;
  }

  @Override
  @Nullable
  public List<BannerInstructions> bannerInstructions() {
    return bannerInstructions;
  }

  @Override
  @Nullable
  public String drivingSide() {
    return drivingSide;
  }

  @Override
  @Nullable
  public Double weight() {
    return weight;
  }

  @Override
  @Nullable
  public List<StepIntersection> intersections() {
    return intersections;
  }

  @Override
  @Nullable
  public String exits() {
    return exits;
  }

  @Override
  @Nullable
  public RoadShield roadShield() {
    return roadShield;
  }

  /**
   * Builds the text from every field in declaration order. Null fields print as "null", and nested
   * values use their own toString.
   */
  @Override
  public String toString() {
    return "LegStep{"
        + "rawDistance=" + rawDistance + ", "
        + "rawDuration=" + rawDuration + ", "
        + "geometry=" + geometry + ", "
        + "name=" + name + ", "
        + "ref=" + ref + ", "
        + "destinations=" + destinations + ", "
        + "mode=" + mode + ", "
        + "pronunciation=" + pronunciation + ", "
        + "rotaryName=" + rotaryName + ", "
        + "rotaryPronunciation=" + rotaryPronunciation + ", "
        + "maneuver=" + maneuver + ", "
        + "voiceInstructions=" + voiceInstructions + ", "
        + "bannerInstructions=" + bannerInstructions + ", "
        + "drivingSide=" + drivingSide + ", "
        + "weight=" + weight + ", "
        + "intersections=" + intersections + ", "
        + "exits=" + exits + ", "
        + "roadShield=" + roadShield
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any LegStep can match, since the other side is read only through its accessors.
    if (o instanceof LegStep) {
      LegStep that = (LegStep) o;
      // All fields but maneuver use the null-aware pattern. maneuver gets a plain equals call,
      // because this side is non-null; if the other side's maneuver is null, that call returns
      // false.
      return ((this.rawDistance == null) ? (that.rawDistance() == null) : this.rawDistance.equals(that.rawDistance()))
           && ((this.rawDuration == null) ? (that.rawDuration() == null) : this.rawDuration.equals(that.rawDuration()))
           && ((this.geometry == null) ? (that.geometry() == null) : this.geometry.equals(that.geometry()))
           && ((this.name == null) ? (that.name() == null) : this.name.equals(that.name()))
           && ((this.ref == null) ? (that.ref() == null) : this.ref.equals(that.ref()))
           && ((this.destinations == null) ? (that.destinations() == null) : this.destinations.equals(that.destinations()))
           && ((this.mode == null) ? (that.mode() == null) : this.mode.equals(that.mode()))
           && ((this.pronunciation == null) ? (that.pronunciation() == null) : this.pronunciation.equals(that.pronunciation()))
           && ((this.rotaryName == null) ? (that.rotaryName() == null) : this.rotaryName.equals(that.rotaryName()))
           && ((this.rotaryPronunciation == null) ? (that.rotaryPronunciation() == null) : this.rotaryPronunciation.equals(that.rotaryPronunciation()))
           && this.maneuver.equals(that.maneuver())
           && ((this.voiceInstructions == null) ? (that.voiceInstructions() == null) : this.voiceInstructions.equals(that.voiceInstructions()))
           && ((this.bannerInstructions == null) ? (that.bannerInstructions() == null) : this.bannerInstructions.equals(that.bannerInstructions()))
           && ((this.drivingSide == null) ? (that.drivingSide() == null) : this.drivingSide.equals(that.drivingSide()))
           && ((this.weight == null) ? (that.weight() == null) : this.weight.equals(that.weight()))
           && ((this.intersections == null) ? (that.intersections() == null) : this.intersections.equals(that.intersections()))
           && ((this.exits == null) ? (that.exits() == null) : this.exits.equals(that.exits()))
           && ((this.roadShield == null) ? (that.roadShield() == null) : this.roadShield.equals(that.roadShield()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Start at 1, then for each of the eighteen fields multiply by 1000003 and XOR its hash, with
    // 0 for null. With a null rawDistance, h$ is 1000003 after the first step, and the next
    // multiply overflows and wraps, which is harmless here.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (rawDistance == null) ? 0 : rawDistance.hashCode();
    h$ *= 1000003;
    h$ ^= (rawDuration == null) ? 0 : rawDuration.hashCode();
    h$ *= 1000003;
    h$ ^= (geometry == null) ? 0 : geometry.hashCode();
    h$ *= 1000003;
    h$ ^= (name == null) ? 0 : name.hashCode();
    h$ *= 1000003;
    h$ ^= (ref == null) ? 0 : ref.hashCode();
    h$ *= 1000003;
    h$ ^= (destinations == null) ? 0 : destinations.hashCode();
    h$ *= 1000003;
    h$ ^= (mode == null) ? 0 : mode.hashCode();
    h$ *= 1000003;
    h$ ^= (pronunciation == null) ? 0 : pronunciation.hashCode();
    h$ *= 1000003;
    h$ ^= (rotaryName == null) ? 0 : rotaryName.hashCode();
    h$ *= 1000003;
    h$ ^= (rotaryPronunciation == null) ? 0 : rotaryPronunciation.hashCode();
    h$ *= 1000003;
    // No null guard is needed, because the constructor ensures maneuver is non-null.
    h$ ^= maneuver.hashCode();
    h$ *= 1000003;
    h$ ^= (voiceInstructions == null) ? 0 : voiceInstructions.hashCode();
    h$ *= 1000003;
    h$ ^= (bannerInstructions == null) ? 0 : bannerInstructions.hashCode();
    h$ *= 1000003;
    h$ ^= (drivingSide == null) ? 0 : drivingSide.hashCode();
    h$ *= 1000003;
    h$ ^= (weight == null) ? 0 : weight.hashCode();
    h$ *= 1000003;
    h$ ^= (intersections == null) ? 0 : intersections.hashCode();
    h$ *= 1000003;
    h$ ^= (exits == null) ? 0 : exits.hashCode();
    h$ *= 1000003;
    h$ ^= (roadShield == null) ? 0 : roadShield.hashCode();
    return h$;
  }

  @Override
  public LegStep.Builder toBuilder() {
    // Seeds a builder from this step. The step itself stays unchanged, and a new LegStep comes
    // only from the builder.
    return new LegStepBuilder(this);
  }
}
