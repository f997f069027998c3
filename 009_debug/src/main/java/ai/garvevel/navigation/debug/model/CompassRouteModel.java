package ai.garvevel.navigation.debug.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A route in the report's shape: distances and durations as plain numbers, maneuver positions as
 * [latitude, longitude] and voice instructions as announcement plus distance along the step.
 * LegJsonDeserializer, StepJsonDeserializer, ManeuverDeserializer and VoiceInstructionsDeserializer
 * turn a route's JSON into this; fields the route lacks stay at their defaults.
 */
public class CompassRouteModel {
    private double distance;
    private double duration;
    private String geometry;
    private double weight;
    @SerializedName(value = "weight_name", alternate = {"weightName"})
    private String weightName;
    private List<LegsModel> legs;

    public static class LegsModel {
        private double distance;
        private double duration;
        private String summary;
        private List<StepsModel> steps;

        public static class StepsModel {
            private double distance;
            private double duration;
            private String geometry;
            private String name;
            private String mode;
            private ManeuverModel maneuver;
            @SerializedName(value = "voiceInstructions", alternate = {"voice_instructions"})
            private List<VoiceInstructionsModel> voiceInstructions;

            public static class ManeuverModel {
                /** [latitude, longitude]. */
                private double[] rawLocation;
                private double bearingBefore;
                private double bearingAfter;
                private String instruction;
                private String type;
                private String modifier;
            }

            public static class VoiceInstructionsModel {
                private double distanceAlongGeometry;
                private String announcement;
            }
        }
    }
}
