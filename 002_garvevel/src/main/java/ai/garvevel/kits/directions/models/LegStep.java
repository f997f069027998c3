/*
 * One step of a route leg: a maneuver and the road up to the next one, with its geometry, names,
 * voice and banner instructions, intersections and road shield. distance() and duration() give
 * the plain numbers of rawDistance and rawDuration. toBuilder gives a LegStepBuilder.
 */
package ai.garvevel.kits.directions.models;

import ai.garvevel.kits.directions.models.instruction.BannerInstructions;
import ai.garvevel.kits.directions.models.instruction.VoiceInstructions;
import ai.garvevel.kits.directions.models.literals.Distance;
import ai.garvevel.kits.directions.models.literals.Duration;
import ai.garvevel.kits.directions.models.literals.RoadShield;

import java.util.List;

public abstract class LegStep extends DirectionsJsonObject {

    /**
     * JSON key "distance".
     */
    public abstract Distance rawDistance();

    /**
     * JSON key "duration".
     */
    public abstract Duration rawDuration();

    /**
     * The step line as an encoded polyline, at the route's precision.
     */
    public abstract String geometry();

    public abstract String name();

    /**
     * JSON key "reference".
     */
    public abstract String ref();

    public abstract String destinations();

    public abstract String mode();

    public abstract String pronunciation();

    /**
     * JSON key "rotary_name".
     */
    public abstract String rotaryName();

    /**
     * JSON key "rotary_pronunciation".
     */
    public abstract String rotaryPronunciation();

    /**
     * Required.
     */
    public abstract StepManeuver maneuver();

    public abstract List<VoiceInstructions> voiceInstructions();

    public abstract List<BannerInstructions> bannerInstructions();

    /**
     * JSON key "driving_side".
     */
    public abstract String drivingSide();

    public abstract Double weight();

    public abstract List<StepIntersection> intersections();

    public abstract String exits();

    /**
     * JSON key "road_shield_type".
     */
    public abstract RoadShield roadShield();

    /**
     * Meters, from rawDistance().
     */
    public double distance() {
        return rawDistance().value;
    }

    /**
     * Seconds, from rawDuration().
     */
    public double duration() {
        return rawDuration().value;
    }

    public abstract Builder toBuilder();

    public static Builder builder() {
        return new LegStepBuilder();
    }

    public abstract static class Builder {
        public abstract Builder rawDistance(Distance rawDistance);

        public abstract Builder rawDuration(Duration rawDuration);

        public abstract Builder geometry(String geometry);

        public abstract Builder name(String name);

        public abstract Builder ref(String ref);

        public abstract Builder destinations(String destinations);

        public abstract Builder mode(String mode);

        public abstract Builder pronunciation(String pronunciation);

        public abstract Builder rotaryName(String rotaryName);

        public abstract Builder rotaryPronunciation(String rotaryPronunciation);

        public abstract Builder maneuver(StepManeuver maneuver);

        public abstract Builder voiceInstructions(List<VoiceInstructions> voiceInstructions);

        public abstract Builder bannerInstructions(List<BannerInstructions> bannerInstructions);

        public abstract Builder drivingSide(String drivingSide);

        public abstract Builder weight(Double weight);

        public abstract Builder intersections(List<StepIntersection> intersections);

        public abstract Builder exits(String exits);

        public abstract Builder roadShield(RoadShield roadShield);

        public abstract LegStep build();
    }
}
