/*
 * What the maneuver banner shows during a step, and from how far before the end of the step: a
 * primary line, optional secondary and sub lines and an optional view. Equal when every part is
 * equal. builder and toBuilder give a BannerInstructionsBuilder.
 */
package ai.garvevel.kits.directions.models.instruction;

import ai.garvevel.kits.directions.models.DirectionsJsonObject;

public abstract class BannerInstructions extends DirectionsJsonObject {

    /**
     * Meters from the end of the step; JSON key "distance_along_geometry".
     */
    public abstract double distanceAlongGeometry();

    public abstract BannerText primary();

    public abstract BannerText secondary();

    public abstract BannerText sub();

    public abstract BannerView view();

    public abstract Builder toBuilder();

    public static Builder builder() {
        return new BannerInstructionsBuilder();
    }

    public abstract static class Builder {
        public abstract Builder distanceAlongGeometry(double distanceAlongGeometry);

        public abstract Builder primary(BannerText primary);

        public abstract Builder secondary(BannerText secondary);

        public abstract Builder sub(BannerText sub);

        public abstract Builder view(BannerView view);

        public abstract BannerInstructions build();
    }
}
