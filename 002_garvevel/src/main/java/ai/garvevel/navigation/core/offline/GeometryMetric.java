/*
 * Holds the Earth radius used for offline geometry math as an immutable record; the compact
 * constructor rejects bad radii before any instance exists, and toString prints the single field.
 */
package ai.garvevel.navigation.core.offline;

/**
 * Geometry metric configuration for offline routing.
 *
 * <p>This value must match the Earth radius used by Valhalla geometry and distance logic.
 * Non-positive or non-finite values are rejected on construction.
 */
public record GeometryMetric(
    /**
     * Earth radius in meters.
     *
     * <p>Must be a finite positive value.
     */
    double earthRadiusMeters) {

    public GeometryMetric {
        // The negated conjunction also catches NaN, since NaN > 0.0 is false, so 6371000.0 passes
        // while 0.0, -1.0, NaN and infinity all throw.
        if (!(Double.isFinite(earthRadiusMeters) && earthRadiusMeters > 0.0)) {
            throw new IllegalArgumentException("Valhalla Earth radius must be finite and positive");
        }
    }

    @Override
    public String toString() {
        return "GeometryMetric(earthRadiusMeters=" + earthRadiusMeters + ")";
    }
}
