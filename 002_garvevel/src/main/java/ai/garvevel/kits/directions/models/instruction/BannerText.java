/*
 * One line of a maneuver banner: its text and components, the maneuver type and modifier it
 * shows, the angle for roundabouts and the driving side. builder and toBuilder give a
 * BannerTextBuilder.
 */
package ai.garvevel.kits.directions.models.instruction;

import ai.garvevel.kits.directions.models.DirectionsJsonObject;

import java.util.List;

public abstract class BannerText extends DirectionsJsonObject {

    public abstract String text();

    public abstract List<BannerComponents> components();

    public abstract String type();

    public abstract String modifier();

    /**
     * Exit angle for roundabout maneuvers.
     */
    public abstract Double degrees();

    /**
     * JSON key "driving_side".
     */
    public abstract String drivingSide();

    public abstract String instruction();

    public abstract Builder toBuilder();

    public static Builder builder() {
        return new BannerTextBuilder();
    }

    public abstract static class Builder {
        public abstract Builder text(String text);

        public abstract Builder components(List<BannerComponents> components);

        public abstract Builder type(String type);

        public abstract Builder modifier(String modifier);

        public abstract Builder degrees(Double degrees);

        public abstract Builder drivingSide(String drivingSide);

        public abstract Builder instruction(String instruction);

        public abstract BannerText build();
    }
}
