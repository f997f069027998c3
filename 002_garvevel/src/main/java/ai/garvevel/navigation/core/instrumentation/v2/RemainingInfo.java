/*
 * What is left of a route when an event is reported: metres and seconds.
 */
package ai.garvevel.navigation.core.instrumentation.v2;

public final class RemainingInfo {
    public final double distanceMeters;
    public final double durationSeconds;

    public RemainingInfo(double distanceMeters, double durationSeconds) {
        this.distanceMeters = distanceMeters;
        this.durationSeconds = durationSeconds;
    }
}
