/*
 * Decides, on each location update, when the alternative routes shown beside the primary route
 * should be dropped. It reads the route list, the primary route and several flags from the shared
 * NavigationViewModel. It finds the first step where the routes' maneuvers differ and caches that
 * point in the view model. Pruning itself is delegated to RouteAlternativePruner; whenever it
 * reports true, the same list object is set back on the routes value. The flags
 * checkLocationEnabled and isRerouting carry state between calls, so each call depends on what
 * earlier calls left there.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.RouteLeg;
import ai.garvevel.kits.directions.models.StepManeuver;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.navigation.core.location.alternative.AlternativeRouteListener;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.ui.NavigationViewModel;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class AlternativeRouteHandler implements AlternativeRouteListener {
   public final NavigationViewModel viewModel;

    public AlternativeRouteHandler(NavigationViewModel viewModel) {
        this.viewModel = viewModel;
    }

    /**
     * Does nothing unless at least two routes are present; the boolean argument is not read.
     */
    public final void shouldHideAlternativeRoutes(Location location, NavProgress progress, boolean b) {
        if (viewModel.routes.getValue() != null && ((List)viewModel.routes.getValue()).size() >= 2) {
            List routes = (List)viewModel.routes.getValue();
            DirectionsRoute primaryRoute = (DirectionsRoute)viewModel.primaryRoute.getValue();
            Point locationPoint = Point.fromLngLat(location.getLongitude(), location.getLatitude());
            // Corridor width in meters passed to the one-shot prune below.
            double windowThresholdMeters = 30.0;
            // A fork nearer than this many meters turns on isRerouting; for example 120 m sets it,
            // while 200 m leaves it as it was.
            double forkProximityMeters = 150.0;
            // One-shot check: the flag is cleared before pruning, so this 30 m prune runs once
            // until other code sets the flag again, and a successful prune ends the call early.
            if (viewModel.checkLocationEnabled) {
                viewModel.checkLocationEnabled = false;
                if(RouteAlternativePruner.pruneAlternatives(routes, primaryRoute, locationPoint, progress, windowThresholdMeters)){
                    viewModel.routes.setValue(routes);
                    return;
                }

            }
            Point firstForkPoint = (Point)viewModel.firstForkManeuverPoint.getValue();
            // The fork search runs only while no fork point is cached.
            if (firstForkPoint == null) {
                int stepIndex = progress.currentStepIndex;
                int legIndex = progress.currentLegIndex;

                if (primaryRoute.legs() != null && primaryRoute.legs().size() > legIndex) {
                    List steps = ((RouteLeg)primaryRoute.legs().get(legIndex)).steps();
                    if (steps != null) {
                        // Walks forward from the current step of the current leg, collecting for
                        // each step index the maneuver every route has at that index; routes too
                        // short for that leg or step are skipped.
                        while(stepIndex < steps.size()) {
                            HashSet stepManeuversSet = new HashSet();

                            for(int index = 0; index < routes.size(); ++index) {
                                List otherRouteLegs = ((DirectionsRoute)routes.get(index)).legs();
                                if (otherRouteLegs != null && otherRouteLegs.size() > legIndex) {
                                    List otherRouteSteps = ((RouteLeg)otherRouteLegs.get(legIndex)).steps();
                                    if (otherRouteSteps != null && otherRouteSteps.size() > stepIndex) {
                                        stepManeuversSet.add(((LegStep)otherRouteSteps.get(stepIndex)).maneuver());
                                    }
                                }
                            }

                            // The routes diverge at this step
                            if (stepManeuversSet.size() > 1) {
                                StepManeuver forkPointStepManeuver = null;
                                // At the first step there is no previous maneuver to measure from,
                                // so whichever maneuver the set's iterator yields first is taken.
                                if (stepIndex == 0) {
                                    forkPointStepManeuver = (StepManeuver)stepManeuversSet.toArray()[0];
                                } else {
                                    Point prevPoint = null;
                                    if (progress.route.legs() != null && !progress.route.legs().isEmpty()) {
                                        if (progress.route.legs().size() > legIndex) {
                                            if (((RouteLeg)progress.route.legs().get(legIndex)).steps() != null) {
                                                List legSteps = ((RouteLeg)progress.route.legs().get(legIndex)).steps();
                                                // The previous maneuver is read from progress.route,
                                                // not primaryRoute; stepIndex is at least 1 here, so
                                                // index stepIndex - 1 exists once size >= stepIndex.
                                                if (legSteps != null && legSteps.size() >= stepIndex) {
                                                    prevPoint = ((LegStep)legSteps.get(stepIndex - 1)).maneuver().location();
                                                    HashMap forkPointMap = new HashMap();
                                                    Iterator distanceList = stepManeuversSet.iterator();

                                                    while(distanceList.hasNext()) {
                                                        StepManeuver maneuver = (StepManeuver)distanceList.next();
                                                        // Distance in meters from the previous step's
                                                        // maneuver to each candidate, keyed by maneuver.
                                                        Double forkPointDistancePointDistanceValue = TurfMeasurement.distance(prevPoint, maneuver.location(), "meters");
                                                        forkPointMap.put(maneuver, forkPointDistancePointDistanceValue);
                                                    }

                                                    // Pick the maneuver closest to the previous step's maneuver
                                                    List distanceList1 = new ArrayList(forkPointMap.entrySet());
                                                    Collections.sort(distanceList1, new EntryValueComparator());

                                                    // Example: candidates 40 m and 310 m from the
                                                    // previous maneuver sort with the 40 m entry first,
                                                    // so that maneuver becomes the fork.
                                                    forkPointStepManeuver = (StepManeuver)((java.util.Map.Entry) distanceList1.get(0)).getKey();
                                                }
                                            }
                                        }
                                    }
                                }

                                // With no chosen maneuver the scan moves to the next step; a found
                                // fork stops it.
                                if (forkPointStepManeuver != null) {
                                    firstForkPoint = forkPointStepManeuver.location();
                                    break;
                                }
                            }

                            ++stepIndex;
                        }
                    }
                }

                // Stored even when null, so a failed search runs again on the next update;
                // isRerouting is reset each time a search runs.
                viewModel.firstForkManeuverPoint.setValue(firstForkPoint);
                viewModel.isRerouting = false;
            }

            // Stays 0 when there is no fork point, and is then the threshold handed to the pruner.
            double forkPointDistanceMeters = 0.0;
            if (firstForkPoint != null) {
                forkPointDistanceMeters = TurfMeasurement.distance(locationPoint, firstForkPoint, "meters");
                if (forkPointDistanceMeters < forkProximityMeters) {
                    viewModel.isRerouting = true;
                }
            }

            if (viewModel.isRerouting) {
                // The current distance to the fork is the pruning threshold; isRerouting stays
                // true until a prune succeeds, so pruning is retried on later updates.
                Boolean isPruned = RouteAlternativePruner.pruneAlternatives(routes, primaryRoute, locationPoint, progress, forkPointDistanceMeters);
                if (isPruned) {
                    viewModel.isRerouting = false;
                    viewModel.routes.setValue(routes);
                    return;
                }
            }

        }
    }
}
