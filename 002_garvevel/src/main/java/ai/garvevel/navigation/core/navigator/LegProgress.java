/*
 * Progress along one leg of the route: the current step's StepProgress plus the leg totals. The
 * constructor builds the step progress for the given step index with its previous, upcoming and
 * follow-on steps, and decodes every step of the leg into stepPoints. updateProgress recomputes
 * the totals from the current step's remaining distance and duration plus those of all later steps.
 * advanceToNextStep and forwardToLastStep move to another step of the same leg.
 */
package ai.garvevel.navigation.core.navigator;

import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.RouteLeg;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.geojson.utils.PolylineUtils;

import java.util.ArrayList;
import java.util.List;

public class LegProgress {

    public final RouteLeg routeLeg;
    /**
     * Polyline precision of the step geometries; both names hold the same value.
     */
    public final int precision;
    public final int polylinePrecision;
    public int currentStepIndex;
    public StepProgress currentStepProgress;
    /**
     * Decoded points of all steps of the leg, in order.
     */
    public List<Point> stepPoints;
    public double distanceRemaining;
    public double durationRemaining;
    public double distanceTraveled;
    public double fractionTraveled;

    public LegProgress(RouteLeg routeLeg, int stepIndex, int precision) {
        this.routeLeg = routeLeg;
        this.precision = precision;
        this.polylinePrecision = precision;
        this.stepPoints = new ArrayList<>();
        List<LegStep> steps = routeLeg.steps();
        if (steps != null) {
            for (LegStep step : steps) {
                if (step != null && step.geometry() != null) {
                    stepPoints.addAll(PolylineUtils.decode(step.geometry(), precision));
                }
            }
        }
        moveToStep(stepIndex);
    }

    /**
     * Copies the indices and totals; the step progress is copied through StepProgress's own copy
     * constructor, so moving one leg progress does not move the other.
     */
    public LegProgress(LegProgress progress) {
        this.routeLeg = progress.routeLeg;
        this.precision = progress.precision;
        this.polylinePrecision = progress.polylinePrecision;
        this.currentStepIndex = progress.currentStepIndex;
        this.currentStepProgress = progress.currentStepProgress.copy();
        this.stepPoints = progress.stepPoints;
        this.distanceRemaining = progress.distanceRemaining;
        this.durationRemaining = progress.durationRemaining;
        this.distanceTraveled = progress.distanceTraveled;
        this.fractionTraveled = progress.fractionTraveled;
    }

    public final void advanceToNextStep(int stepIndex) {
        moveToStep(stepIndex);
    }

    public final void forwardToLastStep(int stepIndex) {
        moveToStep(stepIndex);
    }

    /**
     * Remaining distance and duration are the current step's remainders plus the full distance and
     * duration of every later step of the leg; for example 120 m left on the step and later steps
     * of 300 m and 80 m give 500 m.
     */
    public final void updateProgress() {
        List<LegStep> steps = routeLeg.steps();
        double distance = currentStepProgress.distanceRemaining;
        double duration = currentStepProgress.durationRemaining;
        if (steps != null) {
            for (int i = currentStepIndex + 1; i < steps.size(); i++) {
                distance += steps.get(i).distance();
                duration += steps.get(i).duration();
            }
        }
        distanceRemaining = distance;
        durationRemaining = duration;
        double legDistance = routeLeg.distance();
        distanceTraveled = Math.max(0.0, legDistance - distanceRemaining);
        fractionTraveled = legDistance > 0 ? Math.min(1.0, distanceTraveled / legDistance) : 1.0;
    }

    private void moveToStep(int stepIndex) {
        List<LegStep> steps = routeLeg.steps();
        int lastIndex = steps == null ? 0 : steps.size() - 1;
        currentStepIndex = Math.max(0, Math.min(stepIndex, lastIndex));
        currentStepProgress = new StepProgress(currentStepIndex,
                stepAt(steps, currentStepIndex - 1),
                stepAt(steps, currentStepIndex),
                stepAt(steps, currentStepIndex + 1),
                stepAt(steps, currentStepIndex + 2),
                precision);
        updateProgress();
    }

    private static LegStep stepAt(List<LegStep> steps, int index) {
        if (steps == null || index < 0 || index >= steps.size()) {
            return null;
        }
        return steps.get(index);
    }

    @Override
    public final String toString() {
        return "LegProgress{"
                + "currentStepIndex=" + currentStepIndex
                + ", distanceRemaining=" + distanceRemaining
                + ", durationRemaining=" + durationRemaining
                + ", distanceTraveled=" + distanceTraveled
                + ", fractionTraveled=" + fractionTraveled
                + ", currentStepProgress=" + currentStepProgress + '}';
    }
}
