/*
 * Tracks progress along a DirectionsRoute: the current leg, step and route-point indices, plus the
 * remaining distance, remaining duration and fraction traveled. The constructor decodes the route
 * polyline and starts at leg 0, step 0. init(location) snaps the location onto that polyline to
 * choose the leg and step, rebuilds the LegProgress there and recomputes the totals. update passes
 * each location to the LegProgress, calls advance when that returns true, and always recomputes
 * the totals afterwards. forward, advance and calibratingStepOnCurrentLeg move the leg and step
 * indices, move or rebuild the LegProgress to match, and reset the off-route engine's counter.
 */
package ai.garvevel.navigation.core.navigator;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.RouteLeg;
import ai.garvevel.kits.geojson.Feature;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.geojson.utils.PolylineUtils;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.kits.turf.TurfMisc;
import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.core.offroute.PuckState;

import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class NavProgress {
    /**
     * Property read from the Feature that nearestPointOnLine returns; it holds the index into
     * routePoints of the snapped position.
     */
    private static final String INDEX_KEY = "index";

    public DirectionsRoute route;

    public List<Point> routePoints;

    /**
     * Set from the snap in findIndices, then recomputed in updateDistance from the step-local
     * point index of the current step progress.
     */
    public int currentRoutePointIndex;
    public int currentStepPointIndex;

    public int currentLegIndex;

    public int currentStepIndex;

    /**
     * Legs left counting the current one: with 3 legs, leg 0 gives 3 and leg 2 gives 1.
     */
    public int remainingWaypoints;

    public double durationRemaining;

    public double distanceRemaining;

    public double distanceTraveled;

    public double fractionTraveled;

    public LegProgress currentLegProgress;

    public Location lastLocation;

    public boolean isNewRoute = false;

    public boolean currentPointIsMovingAway = false;

    /**
     * Starts as RAW and is changed only by setPuckState; the copy constructor does not carry it
     * over, so a copy starts at RAW.
     */
    private PuckState puckState = PuckState.RAW;

    /**
     * Per leg, then per step: stepPointSize holds each step's decoded point count and stepPoints
     * holds the decoded points themselves; both are filled by initGeometryPointSize.
     */
    List<List<Integer>> stepPointSize = new ArrayList<>();
    List<List<List<Point>>> stepPoints = new ArrayList<>();


    public NavProgress(NavProgress copy) {
        this.route = copy.route;
        // Decodes the route polyline again from the route rather than taking copy.routePoints.
        this.routePoints = decodeStepPoints(route.geometry(), route.precision());
        this.currentRoutePointIndex = copy.currentRoutePointIndex;
        this.currentStepPointIndex = copy.currentStepPointIndex;
        this.currentLegIndex = copy.currentLegIndex;
        this.currentStepIndex = copy.currentStepIndex;
        this.remainingWaypoints = copy.remainingWaypoints;
        this.currentLegProgress = copy.currentLegProgress.copy();
        this.durationRemaining = copy.durationRemaining;
        this.distanceRemaining = copy.distanceRemaining;
        this.distanceTraveled = copy.distanceTraveled;
        this.fractionTraveled = copy.fractionTraveled;
        this.lastLocation = copy.lastLocation;
        this.isNewRoute = copy.isNewRoute;
        this.currentPointIsMovingAway = copy.currentPointIsMovingAway;
        // These assignments share the same list objects with the source, so both instances see any
        // change to them.
        this.stepPointSize = copy.stepPointSize;
        this.stepPoints = copy.stepPoints;
    }

    public NavProgress(DirectionsRoute route) {
            this.route = route;
            this.routePoints = decodeStepPoints(route.geometry(), route.precision());
            this.currentLegIndex = 0;
            this.currentStepIndex = 0;
            this.distanceRemaining = route.distance();
            this.durationRemaining = route.duration();
            this.distanceTraveled = 0;
            this.fractionTraveled = 0;
            this.currentRoutePointIndex = 0;
            this.currentStepPointIndex = 0;
            this.lastLocation = null;

            final List<RouteLeg> routeLegs = route.legs();
            // At construction currentLegIndex is 0, so this is simply the number of legs.
            if (routeLegs != null) this.remainingWaypoints = routeLegs.size() - currentLegIndex;

            if (routeLegs != null && routeLegs.size() > currentLegIndex) {
                final RouteLeg currentRouteLeg = routeLegs.get(currentLegIndex);
                // currentLegProgress stays null when the route has no legs, and update would then
                // fail, so a route needs at least one leg.
                currentLegProgress = new LegProgress(currentRouteLeg, currentStepIndex, route.precision());
            }

    }

    private void initGeometryPointSize() {
        stepPointSize = new ArrayList<>();
        final List<RouteLeg> routeLegs = route.legs();
        if (routeLegs == null) {
            return;
        }
        int legCount = routeLegs.size();
        for (int i = 0; i < legCount; i++) {
            final List<LegStep> legSteps = routeLegs.get(i).steps();
            if (legSteps == null) {
                continue;
            }
            int stepCount = legSteps.size();
            List<Integer> step = new ArrayList<>();
            List<List<Point>> pointList = new ArrayList<>();
            for (int j = 0; j < stepCount; j++) {
                List<LegStep> currentLegSteps = routeLegs.get(i).steps();
                if (currentLegSteps == null) {
                    continue;
                }
                final LegStep legStep = currentLegSteps.get(j);
                // A step without geometry decodes to null and is stored as an empty list with
                // count 0.
                List<Point> stepPoint = decodeStepPoints(legStep, route.precision());
                if (stepPoint == null) {
                    stepPoint = new ArrayList<>();
                }
                int size = stepPoint.size();
                step.add(size);
                pointList.add(stepPoint);
            }
            stepPointSize.add(step);
            stepPoints.add(pointList);
        }
    }

    private void findIndices(Location location) {
        initGeometryPointSize();
        final Point userPoint = Point.fromLngLat(location.getLongitude(), location.getLatitude());
        // With one point or none there is no line to snap to, so the indices keep their previous
        // values.
        if (routePoints.size() <= 1) {
            return;
        }
        Feature feature = TurfMisc.nearestPointOnLine(userPoint, routePoints);
        Point currentPoint =  (Point) feature.geometry();
        currentRoutePointIndex  = feature.getNumberProperty(INDEX_KEY).intValue();
        // The first step lying within 40 meters of the snapped point becomes the current one
        outerLoop:
        if (currentPoint != null) {
            // Scans legs in order, then steps in order, so when several steps lie within range the
            // earliest one wins. If none is within range, the leg and step indices stay unchanged.
            for (int i = 0; i < stepPoints.size(); i++) {
                List<List<Point>> lp = stepPoints.get(i);
                for (int j = 0; j < lp.size(); j++) {
                    List<Point> legSteps = lp.get(j);
                    double distance = checkStepPointsDistance(legSteps, currentPoint);
                    if (distance <= 40) {
                        currentLegIndex = i;
                        currentStepIndex = j;
                        break outerLoop;
                    }
                }
            }
        }
    }

    private double checkStepPointsDistance(List<Point> stepPoints, Point currentPoint) {
        Point nearestPoint;
        if (stepPoints.isEmpty()) {
            // An empty step can never be chosen, because this distance always fails the 40 m test.
            return Double.MAX_VALUE;
        }
        // A single point is not a line, so the distance is measured directly to that point.
        if (stepPoints.size() == 1) {
            nearestPoint = stepPoints.get(0);
        } else {
            Feature feature = TurfMisc.nearestPointOnLine(currentPoint, stepPoints);
            nearestPoint = (Point) feature.geometry();
        }
        if (nearestPoint == null) {
            return 0;
        }
        return TurfMeasurement.distance(currentPoint, nearestPoint, "meters");
    }

    /**
     * Adds the point counts of the steps before the current one, each less the point it shares
     * with the step before it (none for a step without length), then the offset inside the
     * current step. Example: current leg 0, step sizes [5, 3, 4], currentStepIndex 2,
     * stepPointIndex 1 gives 4 + 2 + 1 = 7. stepPointSize must be filled by findIndices first.
     */
    private int getRoutePointIndexFromStepPointIndex(int stepPointIndex) {
        int routePointIndex = 0;
        for (int i = 0; i <= currentLegIndex; i++) {
            List<Integer> steps = stepPointSize.get(i);
            // Earlier legs contribute all their steps; the current leg stops at currentStepIndex
            // inclusive, where the step-local offset is added instead.
            for (int j = 0; i < currentLegIndex ? j < steps.size() : j <= currentStepIndex; j++) {
                if (i == currentLegIndex && j == currentStepIndex) {
                    routePointIndex += stepPointIndex;
                } else {
                    // Steps with zero distance add nothing; the other steps add their count less
                    // one.
                    if (j < steps.size() && route.legs().get(i).steps().get(j).distance() > 0) {
                        routePointIndex += Math.max(0, steps.get(j) - 1);
                    }
                }
            }
        }
        return routePointIndex;
    }

    private List<Point> decodeStepPoints(LegStep legStep, int precision) {
        List<Point> stepPoints = null;
        if (legStep != null && legStep.geometry() != null) {
            String geometry = legStep.geometry();
            stepPoints = PolylineUtils.decode(geometry, precision);
        }
        return stepPoints;
    }

    private List<Point> decodeStepPoints(String geometry, int precision) {
        List<Point> stepPoints = null;
        if (!TextUtils.isEmpty(geometry)) {
            stepPoints = PolylineUtils.decode(geometry, precision);
        }
        return stepPoints;
    }

    private void forwardToLastLeg() {
        final List<RouteLeg> routeLegs = route.legs();
        if (routeLegs != null && routeLegs.size() > currentLegIndex) {
            final RouteLeg currentRouteLeg = routeLegs.get(currentLegIndex);
            currentLegProgress = new LegProgress(currentRouteLeg, currentStepIndex, route.precision());
        }
    }

    private void forwardToLastStep() {
        // Only the LegProgress is moved here; callers set currentStepIndex first.
        currentLegProgress.forwardToLastStep(currentStepIndex);
    }
    private void advanceToNextLeg() {
        final List<RouteLeg> routeLegs = route.legs();
        if (routeLegs != null && routeLegs.size() > currentLegIndex) {
            final RouteLeg currentRouteLeg = routeLegs.get(currentLegIndex);
            currentLegProgress = new LegProgress(currentRouteLeg, currentStepIndex, route.precision());
        }
    }
    private void advanceToNextStep() {
        currentLegProgress.advanceToNextStep(currentStepIndex);
    }

    private void resetOffRouteCounter(GarvevelNav garvevelNav) {
        // Called after every leg or step change so that the off-route engine's counter starts
        // again for the new step.
        garvevelNav.getOffRouteEngine().resetMovingAwayFromManeuverCounter();
    }

    private void updateDistance() {
        // Example: route distance 1000 m and 250 m remaining give 750 m traveled and fraction
        // 0.75, so a 600 s route has 150 s remaining.
        distanceRemaining = routeDistanceRemaining(currentLegProgress.distanceRemaining, currentLegIndex, route);
        distanceTraveled = route.distance() - distanceRemaining;
        fractionTraveled = fractionTraveled();
        durationRemaining = (1 - fractionTraveled) * route.duration();
        currentRoutePointIndex = getRoutePointIndexFromStepPointIndex(currentLegProgress.currentStepProgress.currentPointIndex);
    }

    /**
     * The remaining distance checked for the current leg and all optional waypoints that follow.
     *
     * @param currentLegCheckDistance the distance remaining in the current leg
     * @param currentLegIndex         the current leg
     * @param directionsRoute         the directions route, needed to loop for all waypoints
     * @return a single double with the value added up
     */
    private double routeDistanceRemaining(double currentLegCheckDistance, int currentLegIndex, DirectionsRoute directionsRoute) {
        // With fewer than two legs nothing follows the current leg. Example: legs of 300, 400 and
        // 500 m with 120 m left in leg 0 give 120 + 400 + 500 = 1020.
        if (directionsRoute.legs() != null && directionsRoute.legs().size() >= 2) {
            double distance = currentLegCheckDistance;
            for (int i = currentLegIndex + 1; i < directionsRoute.legs().size(); i++) {
                RouteLeg leg = directionsRoute.legs().get(i);
                distance += leg.distance();
            }
            return distance;
        } else {
            return currentLegCheckDistance;
        }
    }

    private float fractionTraveled() {
        // A zero-length route counts as fully traveled, which makes durationRemaining 0.
        if (route.distance() > 0) {
            return (float) (distanceTraveled / route.distance());
        }
        return 1;
    }

    public void update(GarvevelNav garvevelNav, Location location) {
        // Recalculation runs after any advance, so the totals always describe the leg and step
        // that are current after this call.
        boolean advancedToNextLeg = currentLegProgress.update(garvevelNav, location);
        if (advancedToNextLeg) {
            advance(garvevelNav);
        }
        updateDistance();
    }

    public void init(Location location) {
        // Snapping picks the leg and step; the LegProgress created by the constructor at leg 0,
        // step 0 is then replaced with one at the found position.
        findIndices(location);
        final List<RouteLeg> routeLegs = route.legs();
        if (routeLegs != null && routeLegs.size() > currentLegIndex) {
            final RouteLeg currentRouteLeg = routeLegs.get(currentLegIndex);
            currentLegProgress = new LegProgress(currentRouteLeg, currentStepIndex, route.precision());
            if (route.legs() != null) this.remainingWaypoints = route.legs().size() - currentLegIndex;
            updateDistance();
        }
    }

    public void forward(GarvevelNav garvevelNav) {
        // Both flags are read before either index changes, so at most one branch runs. At leg 0,
        // step 0 nothing happens.
        boolean isFirstLeg = currentLegIndex == 0;
        boolean isFirstStep = currentStepIndex == 0;
        if (isFirstStep && !isFirstLeg) {
            currentLegIndex--;
            if (route.legs() != null) {
                List<LegStep> legSteps = route.legs().get(currentLegIndex).steps();
                // Going back a leg lands on that leg's last step. Example: from leg 1, step 0 to
                // leg 0, step k-1, where leg 0 has k steps.
                if (legSteps != null) currentStepIndex = legSteps.size() - 1;
                remainingWaypoints = route.legs().size() - currentLegIndex;
            }
            forwardToLastLeg();
            resetOffRouteCounter(garvevelNav);
        }
        if (!isFirstStep) {
            currentStepIndex--;
            forwardToLastStep();
            resetOffRouteCounter(garvevelNav);
        }
    }

    public void advance(GarvevelNav garvevelNav) {
        int legCount = route.legs() != null ? route.legs().size() : 0;
        final RouteLeg last = route.legs().get(currentLegIndex);
        final List<LegStep> steps = last.steps();
        int stepCount = steps != null ? steps.size() : 0;
        // Flags are fixed before the indices change, so moving to a new leg does not also advance
        // a step. On the last step of the last leg nothing changes.
        boolean isLastLeg = currentLegIndex == legCount - 1;
        boolean isLastStep = currentStepIndex == stepCount - 1;
        if (isLastStep && !isLastLeg) {
            currentStepIndex = 0;
            currentLegIndex++;
            remainingWaypoints = route.legs().size() - currentLegIndex;
            advanceToNextLeg();
            resetOffRouteCounter(garvevelNav);
        }
        if (!isLastStep) {
            currentStepIndex++;
            advanceToNextStep();
            resetOffRouteCounter(garvevelNav);
        }

    }

    public void calibratingStepOnCurrentLeg(GarvevelNav garvevelNav, int index) {
        List<RouteLeg> routeLegs = route.legs();
        // Counts the steps of the current leg, treating missing legs or steps as 0.
        int stepCount = routeLegs == null ? 0 : (routeLegs.get(currentLegIndex).steps() == null ? 0 : routeLegs.get(currentLegIndex).steps().size());
        // No recalibration once on the last step; an index outside 0..stepCount-1 is ignored.
        // Example: 5 steps, current step 1, index 3 sets step 3 and moves the LegProgress forward;
        // index 5 changes nothing.
        if (currentStepIndex == stepCount - 1) return;
        if ((stepCount - 1 < index) || index < 0) return;
        if (index > currentStepIndex) {
            currentStepIndex = index;
            advanceToNextStep();
        } else if (index < currentStepIndex) {
            currentStepIndex = index;
            forwardToLastStep();
        }
        // Also runs when index equals currentStepIndex, which resets the counter without moving.
        resetOffRouteCounter(garvevelNav);
    }

    public void setPuckState(PuckState puckState) {
        this.puckState = puckState;
    }

    public PuckState getPuckState() {
        return puckState;
    }

    public DirectionsRoute getRoute() {
        return route;
    }

    /**
     * Builds a new instance through the copy constructor, so the copy shares the step lists and
     * lastLocation with this one but not puckState.
     */
    public NavProgress copy() {
        return new NavProgress(this);
    }

    @Override
    public String toString() {
        // checkDistance and route distance print the same value, route.distance().
        double checkDistance = route.distance();
        return "NavProgress{checkDistance=" + checkDistance + "\nroute distance=" + route.distance() + "\n" +
          ", currentLegIndex=" + currentLegIndex +
          "\n, currentStepIndex=" + currentStepIndex +
          "\n, remainingWaypoints=" + remainingWaypoints +
          "\n, durationRemaining=" + durationRemaining +
          "\n, distanceRemaining=" + distanceRemaining +
          "\n, distanceTraveled=" + distanceTraveled +
          "\n, fractionTraveled=" + fractionTraveled +
          "\n, currentLegProgress=" + currentLegProgress +
          '}';
    }

}
