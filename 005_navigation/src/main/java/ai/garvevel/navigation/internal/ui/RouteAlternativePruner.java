/*
 * Filters a list of alternative routes in place against the current navigation position. The whole
 * pass runs only when the covered route is itself in the list; every other alternative with
 * geometry is checked against the progress leg and step indices, and then its current step's
 * decoded shape is compared with the snapped point.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.RouteLeg;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.geojson.utils.PolylineUtils;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.kits.turf.TurfMisc;
import ai.garvevel.navigation.core.navigator.NavProgress;

import java.util.Iterator;
import java.util.List;

public abstract class RouteAlternativePruner {
    /**
     * Removes alternatives that no longer have the current leg or step, or whose current step
     * lies away from the snapped point. Returns true if any alternative was removed.
     */
    public static boolean pruneAlternatives(
            List<DirectionsRoute> alternatives,
            DirectionsRoute coveredRoute,
            Point snappedPoint,
            NavProgress progress,
            double distanceToSnapped
    ) {
        boolean anyPruned = false;
        int legIndex = progress.currentLegIndex;
        int stepIndex = progress.currentStepIndex;
        // When the covered route is absent, the list is left untouched and false is returned.
        if (alternatives.contains(coveredRoute)) {
            Iterator<DirectionsRoute> iterator = alternatives.iterator();
            while (iterator.hasNext()) {
                DirectionsRoute alternative = iterator.next();
                // Each route's own precision is used to decode its step geometry below.
                int precision = alternative.precision();

                // The covered route and alternatives without overall geometry are always kept;
                // alternatives whose legs or steps are null are kept as well.
                if (alternative.equals(coveredRoute) || alternative.geometry() == null) {
                    continue;
                }

                List<RouteLeg> legs = alternative.legs();
                if (legs != null) {
                    // An alternative with too few legs for the current leg index is removed and
                    // the method returns true at once, so alternatives after it are not checked in
                    // this call.
                    if (legIndex >= legs.size()) {
                        iterator.remove();
                        return true;
                    }

                    List<LegStep> steps = legs.get(legIndex).steps();
                    if (steps != null) {
                        // Same early return for steps: stepIndex 4 on a leg with four steps
                        // (indices 0 to 3) removes the alternative.
                        if (stepIndex >= steps.size()) {
                            iterator.remove();
                            return true;
                        }

                        LegStep step = steps.get(stepIndex);
                        if (step.geometry() != null) {
                            List<Point> shape = PolylineUtils.decode(step.geometry(), precision);
                            // Shapes with two or fewer points are kept without any distance check.
                            if (shape.size() > 2) {
                                // Projects the snapped point onto the alternative's current step
                                // shape to get the nearest point on it.
                                Point snappedOnAlt = (Point) TurfMisc.nearestPointOnLine(
                                        snappedPoint,
                                        shape
                                ).geometry();
                                if (snappedOnAlt != null) {
                                    double altDistToSnapped = TurfMeasurement.distance(
                                            snappedPoint,
                                            snappedOnAlt,
                                            "meters"
                                    );
                                    // Both thresholds are inclusive and both must hold: 12 m off
                                    // the step with distanceToSnapped 35 removes it, while 12 m
                                    // with distanceToSnapped 20 keeps it.
                                    if (altDistToSnapped >= 10.0
                                            && distanceToSnapped >= 30.0) {
                                        iterator.remove();
                                        // Unlike the leg and step checks, the loop continues here,
                                        // so several alternatives can be removed in one call.
                                        anyPruned = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return anyPruned;
    }
}
