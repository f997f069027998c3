/*
 * Tracks where a navigator is along a multi-leg directions route: the current leg and step, the
 * distance and duration left, and the share of the route already covered. The constructor decodes
 * the route line and starts at leg 0, step 0. init then snaps a first location onto that line,
 * decodes every step's points and picks the first step within 40 m of the snapped point. After
 * that, each update passes the location to a LegProgress, moves on when it reports the maneuver
 * done, and recomputes the totals. init must run before update, because the route-point index
 * mapping reads the per-step point counts that init fills.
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
import ai.garvevel.navigation.core.offroute.OffRouteStatus;
import ai.garvevel.navigation.core.utils.LogUtil;

import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class NavProgress {

    private static final String INDEX_KEY = "index";

    /**
     * Points decoded from the whole route's geometry, or null when that geometry string is empty;
     * findIndices snaps locations against this list.
     */
    public List<Point> routePoints;
    public DirectionsRoute route;

    public int currentRoutePointIndex;  //index into the decoded route geometry; step points and route points are counted separately
    public int currentStepPointIndex;

    public int currentLegIndex;
    public int currentStepIndex;
    /**
     * Counts the current leg as well as the ones after it, so a two-leg route starts at 2 and
     * drops to 1 on its last leg.
     */
    public int remainingWaypoints;
    /**
     * Stays null when the route has no legs; update, updateDistance and the step moves all
     * dereference it.
     */
    public LegProgress currentLegProgress;
    public double durationRemaining;
    public double distanceRemaining;
    public double distanceTraveled;
    public double fractionTraveled;

    public Location lastLocation;
    public boolean isNewRoute = false;
    public boolean currentPointIsMovingAway = false;


    /**
     * Defaults to ON_TRACK and is only read and written through its accessors here.
     */
    private OffRouteStatus offRouteStatus = OffRouteStatus.ON_TRACK;


    /**
     * Holds the point count of each step, indexed by leg and then step, and runs parallel to
     * stepPoints; init fills both, and the route-point index mapping reads it.
     */
    List<List<Integer>> stepPointSize = new ArrayList<>();
    List<List<List<Point>>> stepPoints = new ArrayList<>(); //Layer: leg index -> step index -> step points



    /**
     * Constructs a new {@code NavProgress}.
     *
     * @param route the current route in progress
     */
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
        this.remainingWaypoints = route.legs().size() - currentLegIndex;

        List<RouteLeg> legs = route.legs();
        if (legs != null && legs.size() > currentLegIndex) {
            RouteLeg currentLeg = legs.get(currentLegIndex);
            // The leg progress starts at step 0 here; init may replace it once a location picks a
            // different leg or step.
            this.currentLegProgress = new LegProgress(currentLeg, currentStepIndex, route.precision());
        }
    }

    private void initGeometryPointSize() {
        stepPointSize = new ArrayList<>();
        int legSize = route.legs().size();
        for (int i = 0; i < legSize; i ++) {
            int stepSize = route.legs().get(i).steps().size();
            List<Integer> sizes = new ArrayList<>();
            List<List<Point>> allStepPoints = new ArrayList<>();
            for (int j = 0; j < stepSize; j++) {
                List<Point> points = decodeStepPoints((LegStep) route.legs().get(i).steps().get(j), route.precision());
                // A step with no geometry gets an empty list, so the sizes and point lists stay
                // aligned with the step indices, and checkStepPointsDistance skips that step.
                if (points == null) {
                    points = new ArrayList<>();
                }
                sizes.add(points.size());
                allStepPoints.add(points);
            }
            stepPointSize.add(sizes);
            stepPoints.add(allStepPoints);
        }
    }

    private void findIndices(Location currentLocation) {
        LogUtil.e("NavProgress", "initial started");
        initGeometryPointSize();
        Feature nearestFeature = TurfMisc.nearestPointOnLine(Point.fromLngLat(currentLocation.getLongitude(), currentLocation.getLatitude()), routePoints);
        Point point = (Point) nearestFeature.geometry();
        // Reads the segment index that the nearest-point lookup stores under "index", so the route
        // point index is set even when the snapped point is missing.
        this.currentRoutePointIndex = nearestFeature.getNumberProperty(INDEX_KEY).intValue();
        if (point == null) {
            return;
        }

        // first step within 40 meters of the snapped point
        for (int i = 0; i < stepPoints.size(); i++) {
            List<List<Point>> allStepPoints = stepPoints.get(i);
            for (int j = 0; j < allStepPoints.size(); j++) {

                double distance = checkStepPointsDistance(allStepPoints.get(j), point);
                if (distance <= 40) {
                    currentLegIndex = i;
                    currentStepIndex = j;

                    LogUtil.e("INIT", "currentLegIndex :" + currentLegIndex);
                    LogUtil.e("INIT", "currentStepIndex :" + currentStepIndex);
                    return;
                }

            }
        }
    }

    /**
     * Returns the distance in meters from the point to the nearest spot on the step's polyline. An
     * empty step gives Double.MAX_VALUE, which can never pass the 40 m check; a single-point step
     * is measured to that point.
     */
    private double checkStepPointsDistance(List<Point> points, Point point) {
        Point toPoint;
        if (points.isEmpty()) {
            return Double.MAX_VALUE;
        }
        if (points.size() == 1) {
            toPoint = points.get(0);
        } else {
            toPoint = (Point) TurfMisc.nearestPointOnLine(point, points).geometry();
        }
        return TurfMeasurement.distance(point, toPoint, "meters");
    }

    /**
     * Maps a point index within the current step to an index in the route geometry by adding the
     * point counts of the steps before it, each less the point it shares with the step before it
     * (none for a step without length). Example on leg 0 with step sizes [3, 4, 5]: step 2,
     * point 1 gives 2 + 3 + 1 = 6. This needs stepPointSize to be filled by init first;
     * otherwise stepPointSize.get(0) throws.
     */
    private int getRoutePointIndexFromStepPointIndex(int stepPointIndex) {
        int routePointIndex = 0;
        int skipStepSize = 0;
        for (int i = 0; i <= currentLegIndex; i++) {
            List<Integer> sizeList = stepPointSize.get(i);
            // On legs before the current one every step is counted; on the current leg the loop
            // stops at the current step, where the result is set instead of adding that step's
            // size.
            for (int j = 0; j <= (i == currentLegIndex ? currentStepIndex : sizeList.size() - 1); j++) {
                if (i == currentLegIndex && j == currentStepIndex) {
                    routePointIndex = skipStepSize + stepPointIndex;
                } else {
                    // Steps with zero distance add nothing, and each counted step drops one point
                    // because it shares its first point with the last point of the step before it.
                    if (j < sizeList.size() && route.legs().get(i).steps().get(j).distance() > 0) {
                        skipStepSize += Math.max(0, sizeList.get(j) - 1);
                    }
                }
            }
        }
        return routePointIndex;
    }

    private List<Point> decodeStepPoints(LegStep legStep, int precision) {

        return legStep != null && legStep.geometry() != null ? PolylineUtils.decode(legStep.geometry(), precision) : null;
    }

    private List<Point> decodeStepPoints(String geometry, int precision) {
        return !TextUtils.isEmpty(geometry) ? PolylineUtils.decode(geometry, precision) : null;
    }

    /**
     * Rebuilds the leg progress for the current leg at the current step index, and does nothing if
     * that leg index is out of range.
     */
    private void forwardToLastLeg() {
        List<RouteLeg> legs = route.legs();
        if (legs != null && legs.size() > currentLegIndex) {
            RouteLeg currentLeg = legs.get(currentLegIndex);
            this.currentLegProgress = new LegProgress(currentLeg, currentStepIndex, route.precision());
        }
    }

    private void forwardToLastStep() {
        LogUtil.w("OFF-ROUTE", "forwardToLastStep");
        // Hands the already decremented step index to the leg progress.
        this.currentLegProgress.forwardToLastStep(currentStepIndex);
    }

    /**
     * Does the same as forwardToLastLeg: it rebuilds the leg progress for the leg and step that
     * advance has just set.
     */
    private void advanceToNextLeg() {
        List<RouteLeg> legs = route.legs();
        if (legs != null && legs.size() > currentLegIndex) {
            RouteLeg currentLeg = legs.get(currentLegIndex);
            this.currentLegProgress = new LegProgress(currentLeg, currentStepIndex, route.precision());
        }
    }

    private void advanceToNextStep() {
        LogUtil.e("Snap", "advance step index 2");
        this.currentLegProgress.advanceToNextStep(currentStepIndex);
    }

    /**
     * Called after every step change so that the off-route engine's moving-away count starts again
     * for the new maneuver.
     */
    private void resetOffRouteCounter(GarvevelNav navigation) {
        navigation.getOffRouteEngine().resetMovingAwayFromManeuverCounter();
    }

    /**
     * Recomputes the totals from the leg's remaining distance. Example: a 1000 m, 600 s route with
     * 250 m left gives 750 m traveled, a fraction of 0.75 and 150 s remaining.
     */
    private void updateDistance() {
        this.distanceRemaining = routeDistanceRemaining(currentLegProgress.distanceRemaining, currentLegIndex, route);
        this.distanceTraveled = route.distance() - distanceRemaining;
        this.fractionTraveled = fractionTraveled();
        this.durationRemaining = (1 - fractionTraveled) * route.duration();

        this.currentRoutePointIndex = getRoutePointIndexFromStepPointIndex(currentLegProgress.currentStepProgress.currentPointIndex);
    }


    /**
     * Adds the full length of every leg after legIndex. Example: legs of 400, 300 and 300 m, on
     * leg 0 with 100 m left on it, gives 700 m. Routes with fewer than two legs return the leg
     * value unchanged.
     */
    private double routeDistanceRemaining(double legDistanceRemaining, int legIndex, DirectionsRoute route) {
        if (route.legs().size() < 2) {
            return legDistanceRemaining;
        }

        double distanceRemaining = legDistanceRemaining;
        for (int i = legIndex + 1; i < route.legs().size(); i++) {
            RouteLeg leg = route.legs().get(i);
            distanceRemaining = distanceRemaining + leg.distance();
        }

        return distanceRemaining;
    }

    private float fractionTraveled() {
        // A zero-length route counts as fully traveled (1), which also avoids dividing by zero.
        double distanceTraveled = route.distance() > 0 ? this.distanceTraveled / route.distance() : 1d;
        return (float) distanceTraveled;
    }


    ///////////////////////////////////////////////OUT CALL//////////////////////////////////////////////////////////


    public void update(GarvevelNav navigation, Location location) {
        // The leg progress reports whether the current maneuver is done; advance moves on at most
        // one step per update, and the totals are refreshed after it.
        boolean maneuverCompleted = currentLegProgress.update(navigation, location);
        LogUtil.w("OFF-ROUTE", "maneuverCompleted ： " + maneuverCompleted);
        LogUtil.w("OFF-ROUTE", "currentStepIndex ： " + currentStepIndex);
        if (maneuverCompleted) {
            advance(navigation);
        }
        updateDistance();
    }

    public void init(Location currentLocation) {
        // findIndices fills the step point tables and picks the leg and step; the leg progress,
        // waypoint count and totals are then rebuilt for that choice.
        findIndices(currentLocation);
        List<RouteLeg> legs = route.legs();
        if (legs != null && legs.size() > currentLegIndex) {
            RouteLeg currentLeg = legs.get(currentLegIndex);
            this.currentLegProgress = new LegProgress(currentLeg, currentStepIndex, route.precision());
            this.remainingWaypoints = route.legs().size() - currentLegIndex;
            updateDistance();
        }
    }

    /**
     * Moves back to the previous step, or to the last step of the previous leg.
     */
    public void forward(GarvevelNav navigation) {
        boolean firstLeg = currentLegIndex == 0;
        boolean firstStep = currentStepIndex == 0;

        if (firstStep && !firstLeg) {
            currentLegIndex--;
            currentStepIndex = route.legs().get(currentLegIndex).steps().size() - 1;
            remainingWaypoints = route.legs().size() - currentLegIndex;
            forwardToLastLeg();
            resetOffRouteCounter(navigation);
        }
        LogUtil.w("OFF-ROUTE", "forward step index 1");
        if (!firstStep) {
            currentStepIndex--;
            forwardToLastStep();
            resetOffRouteCounter(navigation);
        }

    }

    /**
     * The reverse of forward: the last step of a leg that is not the last moves to step 0 of the
     * next leg, any other step moves one step ahead, and the last step of the last leg leaves
     * everything as it is.
     */
    public void advance(GarvevelNav navigation) {
        int lastLegIndex = route.legs().size() - 1;
        int lastStepIndex = route.legs().get(currentLegIndex).steps().size() - 1;
        boolean lastLeg = currentLegIndex == lastLegIndex;
        boolean lastStep = currentStepIndex == lastStepIndex;

        if (lastStep && !lastLeg) {
            currentStepIndex = 0;
            currentLegIndex++;
            remainingWaypoints = route.legs().size() - currentLegIndex;

            advanceToNextLeg();
            resetOffRouteCounter(navigation);
        }
        LogUtil.w("OFF-ROUTE", "advance step index 1");
        if (!lastStep) {
            currentStepIndex++;
            advanceToNextStep();
            resetOffRouteCounter(navigation);
        }
    }

    /**
     * Moves to the given step on the current leg, unless the current step is already the last one.
     */
    public void calibratingStepOnCurrentLeg(GarvevelNav navigation, int calibrateStepIndex) {
        int lastStepIndex = route.legs().get(currentLegIndex).steps().size() - 1;
        boolean lastStep = currentStepIndex == lastStepIndex;

        if (lastStep) {
            return;
        }

        // An index outside the leg's steps is ignored. An index equal to the current step keeps
        // the position but still resets the off-route counter.
        if (calibrateStepIndex >= 0 && calibrateStepIndex <= lastStepIndex) {
            if (calibrateStepIndex > currentStepIndex) {
                currentStepIndex = calibrateStepIndex;
                advanceToNextStep();
            } else if (calibrateStepIndex < currentStepIndex) {
                currentStepIndex = calibrateStepIndex;
                forwardToLastStep();
            }
            resetOffRouteCounter(navigation);
        }

    }

    public void setOffRouteStatus(OffRouteStatus offRouteStatus) {
        this.offRouteStatus = offRouteStatus;
    }

    public OffRouteStatus getOffRouteStatus() {
        return offRouteStatus;
    }

    public DirectionsRoute getRoute() {
        return route;
    }

    /**
     * The leg progress is copied through its own copy, and routePoints is decoded again. The step
     * point tables are assigned by reference, so the copy and the source share the same lists.
     */
    public NavProgress(NavProgress another) {
        this.route = another.route;
        this.routePoints = decodeStepPoints(route.geometry(), route.precision());
        this.currentRoutePointIndex = another.currentRoutePointIndex;
        this.currentStepPointIndex = another.currentStepPointIndex;
        this.currentLegIndex = another.currentLegIndex;
        this.currentStepIndex = another.currentStepIndex;
        this.remainingWaypoints = another.remainingWaypoints;
        this.currentLegProgress = another.currentLegProgress.copy();
        this.durationRemaining = another.durationRemaining;
        this.distanceRemaining = another.distanceRemaining;
        this.distanceTraveled = another.distanceTraveled;
        this.fractionTraveled = another.fractionTraveled;
        this.lastLocation = another.lastLocation;
        this.isNewRoute = another.isNewRoute;
        this.currentPointIsMovingAway = another.currentPointIsMovingAway;
        this.stepPointSize = another.stepPointSize;
        this.stepPoints = another.stepPoints;
    }

    public NavProgress copy() {
        return new NavProgress(this);
    }


    @Override
    public String toString() {
        double d = route.distance();
        // checkDistance and route distance both print route.distance().
        return "NavProgress{" +
                "checkDistance=" + d +
                "\nroute distance=" + route.distance() +
                "\n, currentLegIndex=" + currentLegIndex +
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
