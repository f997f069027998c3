package ai.garvevel.navigation.core.snap;

import android.location.Location;

/**
 * A snapped location shown for the puck, with the meters then left on its step and the step's
 * indices.
 */
public class SnapLocationInfo {
    private final Location location;
    private final double remindingDistanceFromStep;
    private final int stepIndex;
    private final int legIndex;

    public SnapLocationInfo(Location location, double remindingDistanceFromStep, int stepIndex, int legIndex) {
        this.location = location;
        this.remindingDistanceFromStep = remindingDistanceFromStep;
        this.stepIndex = stepIndex;
        this.legIndex = legIndex;
    }

    public Location getLocation() {
        return location;
    }

    public double getRemindingDistanceFromStep() {
        return remindingDistanceFromStep;
    }

    public boolean isSameStep(int legIndex, int stepIndex) {
        return this.legIndex == legIndex && this.stepIndex == stepIndex;
    }
}
