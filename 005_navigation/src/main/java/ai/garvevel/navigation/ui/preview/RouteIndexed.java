package ai.garvevel.navigation.ui.preview;

import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.geojson.Point;

import androidx.annotation.Nullable;

/**
 * One maneuver of the route preview: where the camera goes, the step and its leg, the bearing to
 * look along and the step that follows.
 */
public class RouteIndexed {

    private final Point location;
    private final int stepIndex;
    private final int legIndex;
    private final double bearing;
    private final LegStep step;
    @Nullable
    private final LegStep nextStep;
    private final int lastStepIndex;

    public RouteIndexed(Point location, int stepIndex, int legIndex, double bearing, LegStep step,
                        @Nullable LegStep nextStep, int lastStepIndex) {
        this.location = location;
        this.stepIndex = stepIndex;
        this.legIndex = legIndex;
        this.bearing = bearing;
        this.step = step;
        this.nextStep = nextStep;
        this.lastStepIndex = lastStepIndex;
    }

    public Point getLocation() {
        return location;
    }

    public double getBearing() {
        return bearing;
    }

    public LegStep getStep() {
        return step;
    }

    @Nullable
    public LegStep getNextStep() {
        return nextStep;
    }
}
