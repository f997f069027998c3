/*
 * Builds StepManeuver values: callers set fields through chained setters, or start from an
 * existing maneuver, then call build, which checks the one required field and hands all eleven
 * values to AutoValue_StepManeuver. The public fields hold the builder's state between calls. Only
 * coordinate is enforced, once in its setter and again in build. Every other field may stay null.
 */
package ai.garvevel.kits.directions.models;

import ai.garvevel.kits.directions.models.literals.Coordinate;

import java.util.List;

public final class StepManeuverBuilder extends StepManeuver.Builder {
    /**
     * The only required field. Its setter rejects null, and build rejects a builder that never
     * received a value.
     */
    public Coordinate coordinate;
    public Double bearingBefore;
    public Double bearing;
    public Double bearingAfter;
    public String instruction;
    public String displayInstruction;
    /**
     * Raw List, so this builder does not check the element type of the voice instructions.
     */
    public List voiceInstructions;
    public String type;
    public String modifier;
    public Boolean muted;
    public Integer exit;

    /**
     * An empty builder. Calling build now throws, because coordinate is still null.
     */
    public StepManeuverBuilder() {
    }

    /**
     * Takes each value exactly as the source's accessors return it. Because it assigns the fields
     * directly, it skips the null check in the coordinate setter.
     */
    public StepManeuverBuilder(StepManeuver source) {
        this.coordinate = source.coordinate();
        this.bearingBefore = source.bearingBefore();
        this.bearing = source.bearing();
        this.bearingAfter = source.bearingAfter();
        this.instruction = source.instruction();
        this.displayInstruction = source.displayInstruction();
        this.voiceInstructions = source.voiceInstructions();
        this.type = source.type();
        this.modifier = source.modifier();
        this.muted = source.muted();
        this.exit = source.exit();
    }

    @Override
    public StepManeuver.Builder coordinate(Coordinate coordinate) {
        // Rejects null here so the error surfaces at the call that caused it, not later in build.
        if (coordinate == null) {
            throw new NullPointerException("Null coordinate");
        } else {
            this.coordinate = coordinate;
            return this;
        }
    }

    @Override
    public StepManeuver.Builder bearingBefore(Double bearingBefore) {
        // This and the other optional setters store null without complaint, which clears a value
        // copied from a source maneuver.
        this.bearingBefore = bearingBefore;
        return this;
    }

    @Override
    public StepManeuver.Builder bearing(Double bearing) {
        this.bearing = bearing;
        return this;
    }

    @Override
    public StepManeuver.Builder bearingAfter(Double bearingAfter) {
        this.bearingAfter = bearingAfter;
        return this;
    }

    @Override
    public StepManeuver.Builder instruction(String instruction) {
        this.instruction = instruction;
        return this;
    }

    @Override
    public StepManeuver.Builder displayInstruction(String displayInstruction) {
        this.displayInstruction = displayInstruction;
        return this;
    }

    @Override
    public StepManeuver.Builder voiceInstructions(List voiceInstructions) {
        this.voiceInstructions = voiceInstructions;
        return this;
    }

    @Override
    public StepManeuver.Builder type(String type) {
        this.type = type;
        return this;
    }

    @Override
    public StepManeuver.Builder modifier(String modifier) {
        this.modifier = modifier;
        return this;
    }

    @Override
    public StepManeuver.Builder muted(Boolean muted) {
        this.muted = muted;
        return this;
    }

    @Override
    public StepManeuver.Builder exit(Integer exit) {
        this.exit = exit;
        return this;
    }

    @Override
    public StepManeuver build() {
        // Collects the names of absent required properties, each prefixed with a space. With
        // coordinate unset the message reads "Missing required properties: coordinate".
        String missing = "";
        if (this.coordinate == null) {
            missing = missing + " coordinate";
        }

        // Any missing name aborts the build with IllegalStateException, so no maneuver without a
        // coordinate is ever created here.
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Missing required properties:" + missing);
        } else {
            // The argument order must match the AutoValue_StepManeuver constructor. Swapping two
            // same-typed values, such as the three Doubles or the String fields, would compile and
            // then silently misplace the data.
            return new AutoValue_StepManeuver(this.coordinate, this.bearingBefore, this.bearing, this.bearingAfter, this.instruction, this.displayInstruction, this.voiceInstructions, this.type, this.modifier, this.muted, this.exit);
        }
    }
}
