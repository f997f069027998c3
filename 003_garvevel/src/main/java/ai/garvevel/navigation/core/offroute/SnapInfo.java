/*
 * Immutable snapshot of one recorded fix: its rounded distance from the step, whether it reported
 * an accuracy, and that accuracy, which SnapDistanceTracker averages.
 */
package ai.garvevel.navigation.core.offroute;

public class SnapInfo {
    private final double snapDistance;
    private final boolean hasAccuracy;
    /**
     * Holds the raw value even when hasAccuracy is false; the tracker then ignores it.
     */
    private final float accuracy;

    public SnapInfo(double snapDistance, boolean hasAccuracy, float accuracy) {
        this.snapDistance = snapDistance;
        this.hasAccuracy = hasAccuracy;
        this.accuracy = accuracy;
    }

    public double getSnapDistance() {
        return snapDistance;
    }

    public boolean hasAccuracy() {
        return hasAccuracy;
    }

    public float getAccuracy() {
        return accuracy;
    }
}
