/*
 * Builds LegStep values, empty or from an existing step. The public fields hold the state between
 * calls and callers may assign them directly. build rejects a builder without a maneuver; every
 * other field may stay null.
 */
package ai.garvevel.kits.directions.models;

import ai.garvevel.kits.directions.models.instruction.BannerInstructions;
import ai.garvevel.kits.directions.models.instruction.VoiceInstructions;
import ai.garvevel.kits.directions.models.literals.Distance;
import ai.garvevel.kits.directions.models.literals.Duration;
import ai.garvevel.kits.directions.models.literals.RoadShield;

import java.util.List;

/**
 * Setters store their argument in the matching public field and return this, so calls chain;
 * nothing is checked until build, and a field set twice keeps the last value.
 */
public final class LegStepBuilder extends LegStep.Builder {
    /**
     * Stays null unless set; LegStep.distance() reads rawDistance().value, so a step built without
     * it throws NullPointerException from distance(), and the same holds for rawDuration and
     * duration().
     */
    public Distance rawDistance;
    public Duration rawDuration;
    public String geometry;
    public String name;
    public String ref;
    public String destinations;
    public String mode;
    public String pronunciation;
    public String rotaryName;
    public String rotaryPronunciation;
    /**
     * The only field build inspects; the copy constructor fills it from source.maneuver(), so a
     * copied step passes the check unless maneuver is later set to null.
     */
    public StepManeuver maneuver;
    public List<VoiceInstructions> voiceInstructions;
    public List<BannerInstructions> bannerInstructions;
    public String drivingSide;
    public Double weight;
    public List<StepIntersection> intersections;
    public String exits;
    public RoadShield roadShield;

    public LegStepBuilder() {
    }

    /**
     * Reads each of the eighteen accessors of source into the field of the same name, so building
     * right away gives a step with the same values; source must not be null, or the first accessor
     * call throws NullPointerException.
     */
    public LegStepBuilder(LegStep source) {
        this.rawDistance = source.rawDistance();
        this.rawDuration = source.rawDuration();
        this.geometry = source.geometry();
        this.name = source.name();
        this.ref = source.ref();
        this.destinations = source.destinations();
        this.mode = source.mode();
        this.pronunciation = source.pronunciation();
        this.rotaryName = source.rotaryName();
        this.rotaryPronunciation = source.rotaryPronunciation();
        this.maneuver = source.maneuver();
        this.voiceInstructions = source.voiceInstructions();
        this.bannerInstructions = source.bannerInstructions();
        this.drivingSide = source.drivingSide();
        this.weight = source.weight();
        this.intersections = source.intersections();
        this.exits = source.exits();
        this.roadShield = source.roadShield();
    }

    /**
     * Accepts null, which also clears a value taken over by the copy constructor; the same holds
     * for every setter below.
     */
    @Override
    public LegStep.Builder rawDistance(Distance rawDistance) {
        this.rawDistance = rawDistance;
        return this;
    }

    @Override
    public LegStep.Builder rawDuration(Duration rawDuration) {
        this.rawDuration = rawDuration;
        return this;
    }

    @Override
    public LegStep.Builder geometry(String geometry) {
        this.geometry = geometry;
        return this;
    }

    @Override
    public LegStep.Builder name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public LegStep.Builder ref(String ref) {
        this.ref = ref;
        return this;
    }

    @Override
    public LegStep.Builder destinations(String destinations) {
        this.destinations = destinations;
        return this;
    }

    @Override
    public LegStep.Builder mode(String mode) {
        this.mode = mode;
        return this;
    }

    @Override
    public LegStep.Builder pronunciation(String pronunciation) {
        this.pronunciation = pronunciation;
        return this;
    }

    @Override
    public LegStep.Builder rotaryName(String rotaryName) {
        this.rotaryName = rotaryName;
        return this;
    }

    @Override
    public LegStep.Builder rotaryPronunciation(String rotaryPronunciation) {
        this.rotaryPronunciation = rotaryPronunciation;
        return this;
    }

    /**
     * A null here is accepted and only rejected later, when build runs.
     */
    @Override
    public LegStep.Builder maneuver(StepManeuver maneuver) {
        this.maneuver = maneuver;
        return this;
    }

    @Override
    public LegStep.Builder voiceInstructions(List<VoiceInstructions> voiceInstructions) {
        this.voiceInstructions = voiceInstructions;
        return this;
    }

    @Override
    public LegStep.Builder bannerInstructions(List<BannerInstructions> bannerInstructions) {
        this.bannerInstructions = bannerInstructions;
        return this;
    }

    @Override
    public LegStep.Builder drivingSide(String drivingSide) {
        this.drivingSide = drivingSide;
        return this;
    }

    @Override
    public LegStep.Builder weight(Double weight) {
        this.weight = weight;
        return this;
    }

    @Override
    public LegStep.Builder intersections(List<StepIntersection> intersections) {
        this.intersections = intersections;
        return this;
    }

    @Override
    public LegStep.Builder exits(String exits) {
        this.exits = exits;
        return this;
    }

    @Override
    public LegStep.Builder roadShield(RoadShield roadShield) {
        this.roadShield = roadShield;
        return this;
    }

    @Override
    public LegStep build() {
        // Names of absent required properties gather here, each with a leading space, so the
        // message reads "Missing required properties: maneuver"; an empty string means every
        // required property is set.
        String missing = "";
        if (this.maneuver == null) {
            missing = missing + " maneuver";
        }
        // The exception leaves the builder's fields unchanged, so a caller can set maneuver and
        // call build again.
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Missing required properties:" + missing);
        }
        // The arguments follow the order in which LegStep declares its accessors; several are
        // Strings, so swapping two of them, say name and ref, still compiles but puts each value
        // under the other accessor.
        return new AutoValue_LegStep(this.rawDistance, this.rawDuration, this.geometry, this.name, this.ref, this.destinations, this.mode, this.pronunciation, this.rotaryName, this.rotaryPronunciation, this.maneuver, this.voiceInstructions, this.bannerInstructions, this.drivingSide, this.weight, this.intersections, this.exits, this.roadShield);
    }
}
