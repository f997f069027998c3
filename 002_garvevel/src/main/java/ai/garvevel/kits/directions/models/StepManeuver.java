/*
 * The maneuver at the start of a step: where it happens, the bearings around it, its instruction
 * texts and voice instructions, its type and modifier. location() gives the coordinate as a Point.
 * builder and toBuilder give a StepManeuverBuilder.
 */
package ai.garvevel.kits.directions.models;

import ai.garvevel.kits.directions.models.instruction.VoiceInstructions;
import ai.garvevel.kits.directions.models.literals.Coordinate;
import ai.garvevel.kits.geojson.Point;

import java.util.List;

public abstract class StepManeuver extends DirectionsJsonObject {

    /**
     * Where the maneuver takes place. Required.
     */
    public abstract Coordinate coordinate();

    /**
     * JSON key "bearing_before".
     */
    public abstract Double bearingBefore();

    public abstract Double bearing();

    /**
     * JSON key "bearing_after".
     */
    public abstract Double bearingAfter();

    public abstract String instruction();

    /**
     * JSON key "display_instruction".
     */
    public abstract String displayInstruction();

    /**
     * JSON key "voice_instruction".
     */
    public abstract List<VoiceInstructions> voiceInstructions();

    /**
     * JSON key "maneuver_type", e.g. "turn" or "arrive".
     */
    public abstract String type();

    public abstract String modifier();

    public abstract Boolean muted();

    public abstract Integer exit();

    public Point location() {
        return Point.fromLngLat(coordinate().longitude(), coordinate().latitude());
    }

    public abstract Builder toBuilder();

    public static Builder builder() {
        return new StepManeuverBuilder();
    }

    public abstract static class Builder {
        public abstract Builder coordinate(Coordinate coordinate);

        public abstract Builder bearingBefore(Double bearingBefore);

        public abstract Builder bearing(Double bearing);

        public abstract Builder bearingAfter(Double bearingAfter);

        public abstract Builder instruction(String instruction);

        public abstract Builder displayInstruction(String displayInstruction);

        public abstract Builder voiceInstructions(List voiceInstructions);

        public abstract Builder type(String type);

        public abstract Builder modifier(String modifier);

        public abstract Builder muted(Boolean muted);

        public abstract Builder exit(Integer exit);

        public abstract StepManeuver build();
    }
}
