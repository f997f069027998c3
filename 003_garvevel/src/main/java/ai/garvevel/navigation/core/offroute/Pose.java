/*
 * Holds one immutable position sample for the off-route engines: timestamp, coordinate, speed,
 * heading, cep and a dr flag. now() stamps it with the current wall-clock time in seconds.
 */
package ai.garvevel.navigation.core.offroute;

import ai.garvevel.maps.geometry.LatLng;

public class Pose {
    public final double ts;
    public final LatLng coord;
    public final double speed, heading, cep;
    public final boolean dr;

    public Pose(double ts, LatLng coord, double speed, double heading, double cep, boolean dr) {
        this.ts = ts;
        this.coord = coord;
        this.speed = speed;
        this.heading = heading;
        this.cep = cep;
        this.dr = dr;
    }

    public static Pose now(LatLng coord, double speed, double heading, double cep, boolean dr) {
        // Milliseconds divided by 1000.0 keep fractional seconds, so ts stays comparable with the
        // seconds-based timing in the profile.
        return new Pose(System.currentTimeMillis() / 1000.0, coord, speed, heading, cep, dr);
    }

    @Override
    public String toString() {
        // Numbers are shown to one decimal place, so toString output is for logging only and does
        // not round-trip.
        return String.format("Pose(ts=%.1f, coord=%s, speed=%.1f, heading=%.1f, cep=%.1f, dr=%b)",
                ts, coord, speed, heading, cep, dr);
    }
}
