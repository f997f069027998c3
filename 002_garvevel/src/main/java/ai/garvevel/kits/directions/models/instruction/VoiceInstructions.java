/*
 * One spoken instruction of a step: the text to say, optionally as SSML, and how far before the
 * end of the step it is said, in the given unit. toBuilder gives a VoiceInstructionsBuilder.
 */
package ai.garvevel.kits.directions.models.instruction;

import ai.garvevel.kits.directions.models.DirectionsJsonObject;

public abstract class VoiceInstructions extends DirectionsJsonObject {

    /**
     * Distance from the end of the step; JSON key "distance_along_geometry".
     */
    public abstract Double distanceAlongGeometry();

    /**
     * JSON key "instruction".
     */
    public abstract String announcement();

    /**
     * JSON key "ssml_announcement".
     */
    public abstract String ssmlAnnouncement();

    /**
     * Unit of distanceAlongGeometry, e.g. "meters" or "feet".
     */
    public abstract String unit();

    public abstract Builder toBuilder();

    public static Builder builder() {
        return new VoiceInstructionsBuilder();
    }

    public abstract static class Builder {
        public abstract Builder distanceAlongGeometry(Double distanceAlongGeometry);

        public abstract Builder announcement(String announcement);

        public abstract Builder ssmlAnnouncement(String ssmlAnnouncement);

        public abstract Builder unit(String unit);

        public abstract VoiceInstructions build();
    }
}
