/*
 * Tracks progress along a directions route as leg and step indices plus remaining distance,
 * traveled distance, fraction and remaining duration. The constructor decodes the route polyline
 * and starts at leg 0, step 0 with whole-route totals. init must then be called once with a first
 * location: it decodes every step's geometry into stepPoints and stepPointCounts and snaps to the
 * first step within 40 m. After that, update passes each location to the current step's progress,
 * advances when told to, and recomputes totals through updateProgress. advance, forward,
 * calibratingStepOnCurrentLeg and relocalizeForwardIfStuck move the indices directly, and each
 * resets the off-route detector's moving-away counter.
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
import ai.garvevel.navigation.core.offroute.PuckState;

import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class NavProgress {

    public DirectionsRoute route;
    /**
     * Decoded points of the whole route geometry, or null when the route geometry is empty; init
     * reads its size, so it needs a non-null value.
     */
    public List<Point> routePoints;
    public int currentLegIndex;
    public int currentStepIndex;
    /**
     * Counts legs from the current one to the end inclusive; with 3 legs and currentLegIndex 1 it
     * is 2.
     */
    public int remainingWaypoints;
    public LegProgress currentLegProgress;
    public double durationRemaining;
    public double distanceRemaining;
    public double distanceTraveled;
    public double fractionTraveled;
    /**
     * Per leg, a list of point counts per step, parallel to stepPoints, which holds per leg a list
     * of each step's decoded Point list; init fills both.
     */
    public ArrayList stepPointCounts = new ArrayList();
    public ArrayList stepPoints = new ArrayList();
    /**
     * Set by init to the nearest route segment index, then recomputed by updateProgress as the
     * number of step points already passed.
     */
    public int currentRoutePointIndex;
    public int currentStepPointIndex;
    public Location lastLocation;
    public boolean isNewRoute = false;
    public PuckState puckState = PuckState.RAW;
    public boolean currentPointIsMovingAway = false;
    private OffRouteStatus offRouteStatus = OffRouteStatus.ON_TRACK;

    public final void init(Location location) {
        this.stepPointCounts = new ArrayList();
        List legs;
        if ((legs = route.legs()) != null) {
            int legListSize = legs.size();

            for(int i = 0; i < legListSize; ++i) {
                List steps;
                // A leg whose steps list is null adds no entry, so leg positions in stepPoints
                // line up with route.legs() only when every leg has steps.
                if ((steps = ((RouteLeg)legs.get(i)).steps()) != null){
                    RouteLeg leg;
                    int stepListSize = steps.size();
                    ArrayList stepPointCountsCurrentLeg = new ArrayList();
                    ArrayList stepPointsCurrentLeg = new ArrayList();
                    for(int j = 0; j < stepListSize; ++j) {
                        LegStep step;
                        List decodedPoints = null;
                        if ((step = (leg = (RouteLeg)legs.get(i)).steps().get(j)) != null && step.geometry() != null){
                            String stepGeometry = null;
                            stepGeometry = step.geometry();
                            // Step geometry uses the same precision as the whole-route polyline.
                            decodedPoints = PolylineUtils.decode(stepGeometry, route.precision());
                        }
                        // Count and points are added together, so index j refers to the same step
                        // in both lists.
                        if (decodedPoints == null) {
                            decodedPoints = new ArrayList();
                        }
                        stepPointCountsCurrentLeg.add(decodedPoints.size());
                        stepPointsCurrentLeg.add(decodedPoints);
                    }
                    stepPointCounts.add(stepPointCountsCurrentLeg);
                    stepPoints.add(stepPointsCurrentLeg);
                }

            }
        }

        final Point currentPoint = Point.fromLngLat(location.getLongitude(),location.getLatitude());

        // Snapping needs a line of at least two points; with fewer, the leg and step indices keep
        // their current values.
        if (routePoints.size() > 1){
            Feature nearestFeature = TurfMisc.nearestPointOnLine(currentPoint, routePoints);
            Point currentSnappedPosition =  (Point) nearestFeature.geometry();
            // The "index" property from nearestPointOnLine is the index of the route segment
            // holding the snapped point.
            currentRoutePointIndex = nearestFeature.getNumberProperty("index").intValue();
            if (currentSnappedPosition != null) {
                // Steps are scanned in route order and the first within 40 m of the snapped point
                // wins, so where geometries overlap the earliest step is chosen; if none qualifies
                // the indices stay unchanged.
                Loop:
                for (int i = 0; i < stepPoints.size(); i++) {
                    List stepPointsLegList = (List) stepPoints.get(i);
                    for (int j = 0; j < stepPointsLegList.size(); j++) {
                        List pointsInStep = (List) stepPointsLegList.get(j);
                        if (pointsInStep.isEmpty()) continue;

                        // A one-point step cannot form a line, so its single point is used
                        // directly.
                        Point nearestPointOnThisStep = pointsInStep.size() == 1 ? (Point) pointsInStep.get(0) : (Point) (TurfMisc.nearestPointOnLine(currentSnappedPosition, pointsInStep).geometry());
                        double perpDistance = nearestPointOnThisStep != null? TurfMeasurement.distance(currentSnappedPosition, nearestPointOnThisStep, "meters") : 0;
                        if (perpDistance <= 40.0) {
                            currentLegIndex = i;
                            currentStepIndex = j;
                            break Loop;
                        }
                    }

                }
            }
        }

        // Without legs, or with an index past the end, the constructor's leg progress stays in
        // place and totals are not recomputed.
        if((route.legs() == null ||  route.legs().size()<= this.currentLegIndex)){
            return;
        }
        RouteLeg currentLeg = route.legs().get(currentLegIndex);
        // Leg progress is rebuilt so it starts at the matched step, not at step 0.
        this.currentLegProgress = new LegProgress(currentLeg, this.currentStepIndex, route.precision());
        if (route.legs()!=null){
            this.remainingWaypoints = this.route.legs().size() - this.currentLegIndex;
        }
        this.updateProgress();
    }

    /**
     * 构造方法
     */
    public NavProgress(DirectionsRoute route) {

        this.route = route;
        String geometry = route.geometry();
        int precision = route.precision();
        // An empty geometry leaves routePoints null rather than an empty list.
        routePoints =  (TextUtils.isEmpty(geometry) ? null : PolylineUtils.decode(geometry, precision));
        this.currentLegIndex = 0;
        this.currentStepIndex = 0;
        // Totals start from the whole route, since nothing has been traveled yet.
        this.distanceRemaining = route.distance();
        this.durationRemaining = route.duration();
        this.distanceTraveled = 0.0D;
        this.fractionTraveled = 0.0D;
        currentRoutePointIndex = 0;
        currentStepPointIndex = 0;
        lastLocation = null;

        List legs;
        if ((legs = route.legs()) != null) {
            // With the index at 0 this equals the number of legs.
            this.remainingWaypoints =  legs.size() - this.currentLegIndex;
        }

        // A route with no legs leaves currentLegProgress null, and update and updateProgress read
        // it, so such a route cannot be advanced.
        if((legs == null ||  legs.size()<= this.currentLegIndex)){
            return;
        }
        RouteLeg currentLeg = route.legs().get(currentLegIndex);
        this.currentLegProgress = new LegProgress(currentLeg, this.currentStepIndex, route.precision());
    }
    public NavProgress(NavProgress navProgress) {
        this.route = navProgress.route;
        String geometry = route.geometry();
        int precision = route.precision();
        // The route points are decoded again from the route geometry instead of being taken from
        // the source object.
        routePoints =  (TextUtils.isEmpty(geometry) ? null : PolylineUtils.decode(geometry, precision));
        this.currentRoutePointIndex = navProgress.currentRoutePointIndex;
        this.currentStepPointIndex = navProgress.currentStepPointIndex;
        this.currentLegIndex = navProgress.currentLegIndex;
        this.currentStepIndex = navProgress.currentStepIndex;
        this.remainingWaypoints = navProgress.remainingWaypoints;
        // Leg progress is duplicated through LegProgress's own copy constructor, so advancing one
        // object's leg progress does not move the other's.
        this.currentLegProgress = new LegProgress(navProgress.currentLegProgress);
        this.durationRemaining = navProgress.durationRemaining;
        this.distanceRemaining = navProgress.distanceRemaining;
        this.distanceTraveled = navProgress.distanceTraveled;
        this.fractionTraveled = navProgress.fractionTraveled;
        this.lastLocation =navProgress.lastLocation;
        this.isNewRoute = navProgress.isNewRoute;
        this.currentPointIsMovingAway = navProgress.currentPointIsMovingAway;
        // The step lists are assigned by reference, so the copy and its source share the same
        // decoded geometry.
        this.stepPointCounts = navProgress.stepPointCounts;
        this.stepPoints = navProgress.stepPoints;
        this.puckState = navProgress.puckState;
        this.offRouteStatus = navProgress.offRouteStatus;

    }
    public final void update(GarvevelNav navigation, Location location) {
        // Order matters: the step is updated with the location first, then the leg totals, then an
        // optional move to the next step, and finally the route totals.
        boolean stepAdvanceStatus = currentLegProgress.currentStepProgress.update(navigation, location);
        this.currentLegProgress.updateProgress();

        if (stepAdvanceStatus) {
            this.advance(navigation);
        }
        this.updateProgress();

    }

    /**
     * Returns the distance in meters from {@code point} to the nearest point on the geometry of step
     * (legIndex, stepIndex), or {@link Double#MAX_VALUE} if that step doesn't exist or has no geometry.
     */
    public final double distanceToStep(int legIndex, int stepIndex, Point point) {
        // Indices refer to stepPoints as built by init, nested by leg and then by step.
        if (legIndex < 0 || legIndex >= stepPoints.size()) return Double.MAX_VALUE;
        List legStepPoints = (List) stepPoints.get(legIndex);
        if (stepIndex < 0 || stepIndex >= legStepPoints.size()) return Double.MAX_VALUE;
        List stepGeometry = (List) legStepPoints.get(stepIndex);
        if (stepGeometry == null || stepGeometry.isEmpty()) return Double.MAX_VALUE;
        Point nearestPoint = stepGeometry.size() == 1
                ? (Point) stepGeometry.get(0)
                : (Point) TurfMisc.nearestPointOnLine(point, stepGeometry).geometry();
        return nearestPoint == null ? 0.0 : TurfMeasurement.distance(point, nearestPoint, "meters");
    }

    /**
     * Attempts to re-localize the user forward on the route when they are far from the current step.
     *
     * <p>Returns {@code true} if the step index was moved, {@code false} otherwise.
     *
     * <p>All of the following must hold to trigger:
     * <ol>
     *   <li>the user moved at least 3 m since {@code prevLocation}</li>
     *   <li>the user is more than 25 m from the current step</li>
     *   <li>a later step lies within 20 m, its bearing is within 50° of the movement bearing,
     *   and it is closer than the current step; the closest such step is chosen</li>
     * </ol>
     */
    public final boolean relocalizeForwardIfStuck(GarvevelNav navigation, Location location, Location prevLocation) {
        if (stepPoints == null || stepPoints.isEmpty() || location == null) return false;
        if (prevLocation == null) return false;

        // Require at least 3 m of movement before using the bearing as a discriminator.
        double movementDisplacement = prevLocation.distanceTo(location);
        // Below 3 m, the bearing between two fixes is too noisy to compare with a step's
        // direction.
        if (movementDisplacement < 3.0) return false;

        // Android's bearingTo gives degrees east of true north in the range -180 to 180.
        double movementBearing = prevLocation.bearingTo(location);
        Point currentPosition  = Point.fromLngLat(location.getLongitude(), location.getLatitude());

        // Don't re-localize while the user is still close to the current step.
        double currentDist = distanceToStep(currentLegIndex, currentStepIndex, currentPosition);
        if (currentDist <= 25.0) return false;

        int    bestLeg  = -1;
        int    bestStep = -1;
        double bestDist = Double.MAX_VALUE;

        // Only steps after the current one, in this leg and later legs, are searched, so this
        // never moves backward.
        for (int leg = currentLegIndex; leg < stepPoints.size(); leg++) {
            List legSteps  = (List) stepPoints.get(leg);
            int  startStep = (leg == currentLegIndex) ? currentStepIndex + 1 : 0;
            for (int step = startStep; step < legSteps.size(); step++) {
                double dist = distanceToStep(leg, step, currentPosition);
                // A candidate no closer than the best so far is skipped before its bearing is
                // computed.
                if (dist >= bestDist) continue;

                // Compute compass bearing of the step's own geometry near the closest point.
                double stepBearing = Double.NaN;
                List stepGeometry = (List) legSteps.get(step);
                if (stepGeometry != null && stepGeometry.size() >= 2) {
                    int nearestIdx = 0;
                    double nearestSegDist = Double.MAX_VALUE;
                    // Finds the nearest vertex of the step by straight-line distance, not the
                    // nearest point on a segment.
                    for (int gi = 0; gi < stepGeometry.size(); gi++) {
                        double segDist = TurfMeasurement.distance(
                                currentPosition, (Point) stepGeometry.get(gi), "meters");
                        if (segDist < nearestSegDist) { nearestSegDist = segDist; nearestIdx = gi; }
                    }
                    // The bearing is taken from that vertex toward the following one, i.e. in the
                    // step's direction of travel.
                    int from = nearestIdx;
                    int to = nearestIdx + 1;
                    // When the closest point is the last one, use the segment leading into it.
                    if (to >= stepGeometry.size()) {
                        to = nearestIdx;
                        from = nearestIdx - 1;
                    }
                    // A one-vertex match leaves from at -1, so no bearing is computed and the step
                    // is skipped.
                    if (from >= 0) {
                        stepBearing = TurfMeasurement.bearing(
                                (Point) stepGeometry.get(from), (Point) stepGeometry.get(to));
                    }
                }
                if (Double.isNaN(stepBearing)) continue;
                // Folds the difference into 0..180; for example a movement of 170 and a step
                // bearing of -170 give 340, folded to 20, which passes the 50 degree test.
                double diff = Math.abs(movementBearing - stepBearing) % 360.0;
                if (diff > 180.0) diff = 360.0 - diff;
                // Require heading agreement — user must be travelling in the direction of this step.
                if (diff > 50.0) continue;
                bestDist = dist;
                bestLeg  = leg;
                bestStep = step;
            }
        }

        // No forward step passed both the distance and bearing tests.
        if (bestStep < 0) return false;
        // The closest heading-matching step may still be too far to trust.
        if (bestDist > 20.0) return false;
        // Only re-localize if the best forward match is closer than the current step.
        if (bestDist >= currentDist) return false;

        List legs = route.legs();
        if (legs == null || bestLeg >= legs.size()) return false;

        currentLegIndex = bestLeg;
        currentStepIndex = bestStep;
        remainingWaypoints = legs.size() - currentLegIndex;
        // Leg progress is rebuilt at the new step and fed the current location, so step progress
        // reflects the real position before the route totals are recomputed.
        currentLegProgress = new LegProgress(
                (RouteLeg) legs.get(currentLegIndex), currentStepIndex, route.precision());
        currentLegProgress.currentStepProgress.update(navigation, location);
        currentLegProgress.updateProgress();
        updateProgress();
        // Movement measured against the old maneuver no longer applies after the step change.
        navigation.getOffRouteEngine().resetMovingAwayFromManeuverCounter();
        return true;
    }


    public final void advance(GarvevelNav navigation) {
        int legsSize = route.legs() != null ? route.legs().size() : 0;
        int stepsSize = route.legs().get(currentLegIndex).steps() != null ?
                route.legs().get(currentLegIndex).steps().size() : 0;

        // With 2 legs of 5 steps each, leg 0 step 4 moves to leg 1 step 0, while leg 1 step 4
        // changes nothing.
        boolean isLastLeg = currentLegIndex == (legsSize - 1);
        boolean isLastStep = currentStepIndex == (stepsSize - 1);

        // Crossing into the next leg builds a fresh LegProgress at step 0 rather than shifting the
        // old one.
        if(isLastStep && !isLastLeg ) {
            currentStepIndex = 0;
            currentLegIndex += 1;
            remainingWaypoints = route.legs().size() - currentLegIndex;
            if(route.legs() != null && route.legs().size() > currentLegIndex){
                RouteLeg currentLeg = route.legs().get(currentLegIndex);
                this.currentLegProgress = new LegProgress(currentLeg, currentStepIndex, route.precision());
            }
            navigation.getOffRouteEngine().resetMovingAwayFromManeuverCounter();
        }

        // Both flags are computed before any change, so at most one of the two branches runs per
        // call.
        if (!isLastStep) {
            currentStepIndex += 1;
            // Within a leg, the move is delegated to LegProgress so its step progress follows the
            // new index.
            currentLegProgress.advanceToNextStep(currentStepIndex);
            navigation.getOffRouteEngine().resetMovingAwayFromManeuverCounter();
        }
    }


    /**
     * Moves one step backward; the first step of a later leg goes to the last step of the previous
     * leg, and the first step of the first leg stays put.
     */
    public final void forward(GarvevelNav navigation) {
        boolean isFirstLeg = currentLegIndex == 0;
        boolean isFirstStep = currentStepIndex == 0;
        if(isFirstStep && !isFirstLeg) {
            currentLegIndex -= 1;
            if (route.legs() != null ){
                List stepList;
                if ((stepList = route.legs().get(currentLegIndex).steps()) != null){
                    // If the previous leg has no steps list, currentStepIndex stays 0.
                    currentStepIndex = stepList.size() - 1;
                }
                remainingWaypoints = route.legs().size() - currentLegIndex;
            }
            if(route.legs() != null && route.legs().size() > currentLegIndex){
                RouteLeg currentLeg = route.legs().get(currentLegIndex);
                this.currentLegProgress = new LegProgress(currentLeg,currentStepIndex, route.precision());
            }
            navigation.getOffRouteEngine().resetMovingAwayFromManeuverCounter();
        }

        // isFirstStep was read before the leg change, so after stepping back into the previous leg
        // this branch does not also run.
        if (!isFirstStep) {
            currentStepIndex -= 1;
            currentLegProgress.forwardToLastStep(currentStepIndex);
            navigation.getOffRouteEngine().resetMovingAwayFromManeuverCounter();
        }
    }

    /**
     * 微校准当前leg上的step
     */
    public final void calibratingStepOnCurrentLeg(GarvevelNav navigation, int stepIndex) {

        int stepsSize = 0;
        List legSteps;
        // A leg without steps leaves stepsSize at 0, which makes every stepIndex out of range
        // below.
        if(route.legs() != null && ((legSteps = route.legs().get(currentLegIndex).steps()) != null)) {
            stepsSize = legSteps.size();
        }

        boolean isLastStep = currentStepIndex == (stepsSize - 1);

        // Nothing changes while on the last step or for an out-of-range target; with 6 steps the
        // valid targets are 0 to 5.
        if(isLastStep || stepIndex < 0 || stepIndex > stepsSize -1) {
            return;
        }

        // With current step 2, a target of 4 jumps straight there through advanceToNextStep, and a
        // target of 1 goes back through forwardToLastStep.
        if (stepIndex > currentStepIndex) {
            currentStepIndex = stepIndex;
            currentLegProgress.advanceToNextStep(currentStepIndex);
        } else if (stepIndex < currentStepIndex) {
            currentStepIndex = stepIndex;
            currentLegProgress.forwardToLastStep(currentStepIndex);
        }
        // The counter is reset even when the target equals the current step.
        navigation.getOffRouteEngine().resetMovingAwayFromManeuverCounter();
    }

    public final void updateProgress() {
        // Remaining distance is the current leg's remaining distance plus the raw distance of
        // every later leg.
        double distanceRemaining = currentLegProgress.distanceRemaining;
        int legListSize;
        List legs;
        // For example, 300 m left on this leg and later legs of 1000 m and 500 m give 1800 m; on a
        // 5000 m route that is 3200 m traveled and a fraction of 0.64.
        if ((legs = route.legs()) != null && (legListSize = legs.size()) >= 2 && currentLegIndex + 1 < legListSize) {
            for(int i = currentLegIndex+1; i < route.legs().size(); ++i) {
                distanceRemaining += route.legs().get(i).rawDistance().value;
            }

        }

        this.distanceRemaining = distanceRemaining;
        this.distanceTraveled = this.route.distance() - this.distanceRemaining;
        // A route of zero distance counts as fully traveled.
        double fractionTraveled = 1.0F;
        if (this.route.distance() > 0.0D) {
            // The float cast rounds the fraction to single precision before it is stored as a
            // double.
            fractionTraveled = (float) (this.distanceTraveled / this.route.distance());
        }

        this.fractionTraveled = fractionTraveled;
        // Remaining duration scales linearly with the fraction of distance left, not with per-leg
        // durations; at 0.64 traveled, 36% of the route duration remains.
        this.durationRemaining = this.route.duration() * (1.0-this.fractionTraveled);
//        calculate current route point

        int pastPointCountInTotal = 0;
        int currentInStep = currentLegProgress.currentStepProgress.currentPointIndex;

        // Each step begins on the point where the one before it ends, and the route geometry holds
        // that point once, so a passed step adds its point count less one, and a step without
        // length (an arrival) adds none; with counts [10, 8, 5], step 2 and point 3, the result is
        // 9 + 7 + 3 = 19.
        for (int i = 0; i <= currentLegIndex; i++) {
            List legStepCounts = (List) stepPointCounts.get(i);
            for (int j = 0; j <= (i < currentLegIndex ? legStepCounts.size() - 1 : currentStepIndex); j++) {
                if (i == currentLegIndex && j == currentStepIndex) {
                    pastPointCountInTotal += currentInStep;
                } else {
                    // Steps beyond the leg's list of counts add nothing.
                    if (j < legStepCounts.size() && ((RouteLeg) route.legs().get(i)).steps().get(j).distance() > 0){
                        pastPointCountInTotal += Math.max(0, ((Integer) legStepCounts.get(j)).intValue() - 1);
                    }
                }
            }
        }
        currentRoutePointIndex = pastPointCountInTotal;
    }



    public final void setPuckState(PuckState puckState){
        this.puckState = puckState;
    }

    public final PuckState getPuckState(){
        return puckState;
    }

    public final void setOffRouteStatus(OffRouteStatus offRouteStatus) {
        this.offRouteStatus = offRouteStatus;
    }

    public final OffRouteStatus getOffRouteStatus() {
        return offRouteStatus;
    }

    public final DirectionsRoute getRoute(){
        return route;
    }

    /**
     * Returns a snapshot that keeps its own indices and leg progress but shares the step geometry
     * lists.
     */
    public final NavProgress copy(){
        return new NavProgress(this);
    }

    @Override
    public final String toString() {
        // checkDistance and the route distance line print the same value.
        double checkDistance = route.distance();
        return "NavProgress{checkDistance=" + checkDistance  + "\n" +
                "route distance=" + route.distance() + "\n" +
                ", currentLegIndex=" + currentLegIndex + "\n" +
                ", currentStepIndex=" + currentStepIndex + "\n" +
                ", remainingWaypoints=" + remainingWaypoints + "\n" +
                ", durationRemaining=" + durationRemaining + "\n" +
                ", distanceRemaining=" + distanceRemaining + "\n" +
                ", distanceTraveled=" + distanceTraveled + "\n" +
                ", fractionTraveled=" + fractionTraveled + "\n" +
                ", currentLegProgress=" + currentLegProgress + "}";
    }
}
