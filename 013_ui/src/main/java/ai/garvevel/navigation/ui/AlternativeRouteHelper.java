/*
 * Compares alternative routes with the route being followed, at the leg and step indices taken
 * from a NavProgress. removeDivergedRoutes drops alternatives whose current step lies away from
 * the snapped position. findDivergencePoint scans forward from the current step for the first step
 * index where the alternatives' maneuvers differ. pickClosestManeuver settles which of those
 * differing maneuvers to report by measuring from the previous step's maneuver on the progress
 * route. The class keeps no state, so each method depends only on its arguments.
 */
package ai.garvevel.navigation.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.RouteLeg;
import ai.garvevel.kits.directions.models.StepManeuver;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.geojson.utils.PolylineUtils;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.kits.turf.TurfMisc;
import ai.garvevel.navigation.core.navigator.NavProgress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlternativeRouteHelper {
    /**
     * The lowest value of the caller's distance argument at which removeDivergedRoutes may drop a
     * route. It is compared with that argument, not with the measured gap, and shares its units.
     */
    static final int DISTANCE_LIMIT = 30;

    /**
     * Returns whether any alternative was removed from routeWrappedList. Nothing is done unless
     * directionsRoute is in the list, and that route is skipped during the scan, so it is never
     * removed itself.
     */
    static boolean removeDivergedRoutes(List<DirectionsRoute> routeWrappedList, DirectionsRoute directionsRoute, Point snappedPoint, NavProgress routeProgress, double distance) {
        int stepIndex = routeProgress.currentStepIndex;
        int legIndex = routeProgress.currentLegIndex;
        // If the followed route is absent, the list is left untouched and false is returned.
        if (routeWrappedList.contains(directionsRoute)) {
            boolean removed = false;
            Iterator<DirectionsRoute> iterator = routeWrappedList.iterator();
            while (iterator.hasNext()) {
                DirectionsRoute dirWrapper = iterator.next();
                // The route's own polyline precision, needed to decode its step geometry below.
                int precision = dirWrapper.precision();
                if (!dirWrapper.equals(directionsRoute)) {
                    // A route without geometry can't be measured, so it is kept.
                    if (dirWrapper.geometry() == null) {
                        continue;
                    }

                    List<RouteLeg> legs = dirWrapper.legs();
                    // A route with fewer legs than the current leg index is removed, and the
                    // method returns true at once, so later routes in the list are not examined in
                    // this call.
                    if (legs != null && legIndex >= legs.size()) {
                        iterator.remove();
                        return true;
                    }
                    if (legs != null) {
                        List<LegStep> steps = legs.get(legIndex).steps();
                        // The same early removal and return applies when the current step index is
                        // past this leg's steps.
                        if (steps != null && stepIndex >= steps.size()) {
                            iterator.remove();
                            return true;
                        }

                        if (steps != null) {
                            LegStep step = steps.get(stepIndex);
                            // A step without geometry can't be measured, so the route is kept.
                            if (step.geometry() == null) {
                                continue;
                            }

                            // Projects the snapped position onto the alternative's current step,
                            // decoded with that route's precision. The straight-line gap between
                            // the two points is how far the step lies from the user.
                            Point snapPointOnLine = (Point) TurfMisc.nearestPointOnLine(snappedPoint,
                                    PolylineUtils.decode(step.geometry(), precision)).geometry();
                            if (snapPointOnLine == null) {
                                continue;
                            }
                            double distanceBetweenSnapAndAlternative = TurfMeasurement.distance(
                                    snappedPoint, snapPointOnLine, "meters");
                            // Removal needs both conditions: a gap of 10 m or more, and a distance
                            // argument of at least DISTANCE_LIMIT. A 12 m gap with distance 25
                            // keeps the route, while the same gap with distance 30 removes it.
                            // Unlike the index cases, the loop goes on, so several routes can be
                            // removed in one call.
                            if (distanceBetweenSnapAndAlternative >= 10) {
                                if (distance >= DISTANCE_LIMIT) {
                                    iterator.remove();
                                    removed = true;
                                }
                            }
                        }
                    }
                }
            }
            return removed;
        }

        return false;
    }

    /**
     * Returns the location where the routes in wrappedRoutes first differ, searching from the
     * current step to the end of the current leg. It returns null when no such step is found, or
     * when navigationRoute lacks that leg or its steps.
     */
    static Point findDivergencePoint(List<DirectionsRoute> wrappedRoutes, DirectionsRoute navigationRoute, NavProgress routeProgress) {
        int stepIndex = routeProgress.currentStepIndex;
        int legIndex = routeProgress.currentLegIndex;
        if (navigationRoute.legs() != null && navigationRoute.legs().size() > legIndex) {
            List<LegStep> currentSteps = navigationRoute.legs().get(legIndex).steps();
            if (currentSteps == null) {
                return null;
            }
            // navigationRoute only bounds this loop; the maneuvers compared all come from
            // wrappedRoutes.
            for (int currentStepIndex = stepIndex; currentStepIndex < currentSteps.size(); currentStepIndex++) {
                // Equal maneuvers collapse into one set entry, so a size above one means at least
                // two routes act differently at this step. Routes too short for this leg or step
                // are skipped and do not count.
                Set<StepManeuver> stepManeuvers = new HashSet<>();
                for (int i = 0; i < wrappedRoutes.size(); i++) {
                    DirectionsRoute alternativeRoute = wrappedRoutes.get(i);
                    List<RouteLeg> alternativeLegs = alternativeRoute.legs();
                    if (alternativeLegs==null || alternativeLegs.size() <= legIndex) {
                        continue;
                    }
                    List<LegStep> secondarySteps = alternativeLegs.get(legIndex).steps();
                    if (secondarySteps==null || secondarySteps.size() <= currentStepIndex) {
                        continue;
                    }
                    LegStep stepAlt = secondarySteps.get(currentStepIndex);
                    stepManeuvers.add(stepAlt.maneuver());
                }
                if (stepManeuvers.size() > 1) {
                    StepManeuver point = pickClosestManeuver(stepManeuvers, routeProgress,
                            currentStepIndex, legIndex);
                    // If no maneuver can be picked, the search moves on to the next step index
                    // rather than stopping.
                    if(point == null){
                        continue;
                    }
                    return point.location();
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Picks the maneuver nearest, in straight-line meters, to the maneuver of the previous step on
     * routeProgress.route. It returns null if that route lacks the leg or its steps. It expects a
     * non-empty set; findDivergencePoint passes it two or more maneuvers.
     */
    static StepManeuver pickClosestManeuver(Set<StepManeuver> stepManeuvers,
                                      NavProgress routeProgress, int stepIndex, int legIndex) {
        // At step 0 there is no previous step to measure from, so the set's iteration order
        // decides which maneuver is returned.
        if (stepIndex == 0) {
            return (StepManeuver) stepManeuvers.toArray()[0];
        }

        if (routeProgress.route.legs() == null || routeProgress.route.legs().isEmpty()) {
            return null;
        }
        if (routeProgress.route.legs().size() <= legIndex) {
            return null;
        }
        if (routeProgress.route.legs().get(legIndex).steps() == null) {
            return null;
        }

        List<LegStep> steps = routeProgress.route.legs().get(legIndex).steps();
        // stepIndex is not 0 here, and this check keeps stepIndex - 1 inside the list for the
        // lookup below.
        if (steps == null || steps.size() < stepIndex) {
            return null;
        }

        LegStep previousStep = steps.get(stepIndex - 1);
        Point previousStepEndLocation = previousStep.maneuver().location();

        // Each maneuver maps to its distance from the previous step's maneuver location.
        Map<StepManeuver, Double> distances = new HashMap<>();
        for (StepManeuver maneuver : stepManeuvers) {
            Point maneuverCoordinate = maneuver.location();
            double distanceAlongCurrentItem = TurfMeasurement.distance(
                    previousStepEndLocation, maneuverCoordinate, "meters");
            distances.put(maneuver, distanceAlongCurrentItem);
        }

        List<Map.Entry<StepManeuver, Double>> entries = new ArrayList<>(distances.entrySet());

        Comparator<Map.Entry<StepManeuver, Double>> comparator =
                new Comparator<Map.Entry<StepManeuver, Double>>() {
                    @Override
                    public int compare(Map.Entry<StepManeuver, Double> entry1, Map.Entry<StepManeuver, Double> entry2) {
                        return Double.compare(entry1.getValue(), entry2.getValue());
                    }
                };
        // Sorting ascending puts the nearest entry first. With distances of 40 m and 12 m, the 12
        // m maneuver is returned. On a tie, the stable sort keeps the map's iteration order.
        Collections.sort(entries, comparator);

        return entries.get(0).getKey();
    }

}
