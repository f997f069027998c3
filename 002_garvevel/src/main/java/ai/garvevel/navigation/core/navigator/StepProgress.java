/*
 * Tracks a user's progress along one route step and decides when navigation should move on to the
 * next step. The constructor decodes the current and upcoming step geometries, then measures how
 * far along the step each intersection lies. Each location fix goes to update, which snaps the fix
 * to the step line and recomputes remaining distance, traveled distance, fraction and duration. It
 * then re-resolves the current and upcoming intersections through the two static helpers. Finally
 * a time-and-movement hysteresis, carried across calls in the zone fields, or a bearing check
 * decides whether the step is finished. Once it returns true, the caller is expected to build the
 * next step's progress.
 */
package ai.garvevel.navigation.core.navigator;

import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.StepIntersection;
import ai.garvevel.kits.directions.models.StepManeuver;
import ai.garvevel.kits.geojson.Feature;
import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.geojson.utils.PolylineUtils;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.kits.turf.TurfMisc;
import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.core.utils.ManeuverUtils;
import ai.garvevel.navigation.core.utils.MathUtils;
import ai.garvevel.navigation.core.utils.MeasurementUtils;
import ai.garvevel.navigation.core.utils.PointsUtils;
import ai.garvevel.navigation.internal.core.LineSliceUtils;

import android.location.Location;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StepProgress {

    /**
     * Precision used to decode both step polylines, and reused in update to rebuild the step line
     * and to measure distances to steps.
     */
    public final int polylinePrecision;

    /**
     * Decoded points of the current step, or null when the step has no geometry; update snaps
     * every location onto this line.
     */
    public List<Point> currentStepPoints;
    public List<Point> upcomingStepPoints;
    /**
     * Each intersection paired with its distance in meters along the current step, measured from
     * the step's first point, in the same order as intersections.
     */
    public List<Pair<StepIntersection, Double>> intersectionDistancesAlongStep;
    public StepIntersection currentIntersection;
    public StepIntersection upcomingIntersection;
    public int stepIndex;
    /**
     * Segment index of the nearest point on the step line, taken from the index property returned
     * by nearestPointOnLine; only update sets it, and only when the step has at least two points.
     */
    public int currentPointIndex;
    public int currentIntersectionIndex;
    public LegStep previousStep;
    public LegStep currentStep;
    public LegStep upComingStep;
    public LegStep followOnStep;
    public double durationRemaining;
    /**
     * Meters from the snapped position to the upcoming maneuver, clamped to the step's own
     * distance.
     */
    public double distanceRemaining;
    public double distanceTraveled;
    public double fractionTraveled;
    /**
     * The current step's intersections, followed by the first intersection of the upcoming step
     * when that one exists.
     */
    public List<StepIntersection> intersections;

    // hysteresis fields
    public boolean inManeuverZone = false;
    /**
     * Wall-clock time of the first eligible sample in the current zone visit; zero whenever the
     * zone is not active.
     */
    public long zoneEntryTimeMillis = 0L;
    /**
     * Number of consecutive eligible fixes since zone entry; advancing through the zone needs at
     * least two.
     */
    public int zoneSampleCount = 0;
    /**
     * distanceRemaining when the zone was entered, used to measure how far the user has moved
     * toward the maneuver since then.
     */
    public double distanceAtZoneEntry = 0.0;
    /**
     * Copy of the fix taken at zone entry, so later fixes can be compared by straight-line
     * displacement.
     */
    public Location locationAtZoneEntry = null;

    /**
     * Starts at zero traveled, with the full step distance and duration remaining; the
     * neighbouring steps may be null at the route's ends.
     */
    public StepProgress(int stepIndex, LegStep previousLegStep, LegStep currentLegStep,
                 LegStep upComingLegStep, LegStep followOnLegStep, int precision) {
        this.stepIndex = stepIndex;
        this.currentPointIndex = 0;
        this.currentIntersectionIndex = 0;
        this.previousStep = previousLegStep;
        this.currentStep = currentLegStep;
        this.upComingStep = upComingLegStep;
        this.followOnStep = followOnLegStep;
        this.distanceRemaining = currentLegStep.distance();
        this.durationRemaining = currentLegStep.duration();
        this.distanceTraveled = 0.0;
        this.fractionTraveled = 0.0;
        this.polylinePrecision = precision;
        currentStepPoints = currentLegStep.geometry() != null
                ? PolylineUtils.decode(currentLegStep.geometry(), precision) : null;

        upcomingStepPoints = (upComingLegStep == null || upComingLegStep.geometry() == null) ? null :
                PolylineUtils.decode(upComingLegStep.geometry(), precision);

        ArrayList<StepIntersection> stepIntersectionList = new ArrayList<>();
        if (currentLegStep.intersections() != null) {
            stepIntersectionList.addAll(currentLegStep.intersections());
            // Adding the upcoming step's first intersection lets the last segment of this step
            // still resolve to a next intersection.
            if (upComingLegStep != null && upComingLegStep.intersections() != null && !upComingLegStep.intersections().isEmpty()) {
                stepIntersectionList.add(upComingLegStep.intersections().get(0));
            }
        }
        intersections = stepIntersectionList;

        List<Pair<StepIntersection, Double>> intersectionDistanceList;
        // Slicing needs a line of at least two points, so shorter geometry or no intersections
        // leaves an empty distance list.
        if (currentStepPoints == null || currentStepPoints.size() < 2 || stepIntersectionList.isEmpty()) {
            intersectionDistanceList = Collections.emptyList();
        } else {
            LineString userLineString = LineString.fromLngLats(currentStepPoints);
            Point userSnappedPosition = currentStepPoints.get(0);
            intersectionDistanceList = new ArrayList<>();
            for (StepIntersection intersection : stepIntersectionList) {
                // An intersection sitting exactly on the first point gets 0.0 directly instead of
                // a zero-length slice.
                if (userSnappedPosition.equals(intersection.location())) {
                    intersectionDistanceList.add(new Pair<>(intersection, 0.0));
                } else {
                    LineString lineString = LineSliceUtils.lineSlice(
                            userSnappedPosition,
                            intersection.location(),
                            userLineString
                    );
                    double distance = TurfMeasurement.length(lineString, "meters");
                    intersectionDistanceList.add(new Pair<>(intersection, distance));
                }
            }
        }
        intersectionDistancesAlongStep = intersectionDistanceList;
        // distanceTraveled is still 0.0 here, so this usually resolves to the first intersection.
        currentIntersection = intersectionAtDistance(
                intersections,
                intersectionDistancesAlongStep,
                distanceTraveled
        );

        upcomingIntersection = nextIntersectionAfter(intersections, upComingLegStep, currentIntersection);
    }

    /**
     * Lists are copied into new ArrayLists, while LegStep and intersection objects are shared with
     * the source. The zone fields are not copied, so a copy starts outside the maneuver zone.
     */
    public StepProgress(StepProgress progress) {
        stepIndex = progress.stepIndex;
        currentPointIndex = progress.currentPointIndex;
        currentIntersectionIndex = progress.currentIntersectionIndex;
        previousStep = progress.previousStep;
        currentStep = progress.currentStep;
        upComingStep = progress.upComingStep;
        followOnStep = progress.followOnStep;
        currentStepPoints = progress.currentStepPoints != null ? new ArrayList<>(progress.currentStepPoints) : null;
        upcomingStepPoints = progress.upcomingStepPoints != null ? new ArrayList<>(progress.upcomingStepPoints) : null;
        durationRemaining = progress.durationRemaining;
        distanceRemaining = progress.distanceRemaining;
        distanceTraveled = progress.distanceTraveled;
        fractionTraveled = progress.fractionTraveled;
        intersections = new ArrayList<>(progress.intersections);
        currentIntersection = progress.currentIntersection;
        upcomingIntersection = progress.upcomingIntersection;
        intersectionDistancesAlongStep = new ArrayList<>(progress.intersectionDistancesAlongStep);
        polylinePrecision = progress.polylinePrecision;
    }

    /**
     * Returns the intersection whose segment holds distanceTraveled: entry i wins when the
     * distance lies strictly between its distance and entry i+1's. The last entry wins when the
     * distance is past it; otherwise the first entry is returned. Example with distances 0, 40 and
     * 100: 50 falls in (40, 100) and gives the second intersection, 120 gives the third, and 0
     * matches no open segment and falls back to the first.
     */
    public static StepIntersection intersectionAtDistance(
            List<StepIntersection> intersectionList,
            List<Pair<StepIntersection, Double>> intersectionDistancesAlongStep,
            double distanceTraveled) {
        for (Pair<StepIntersection, Double> entry : intersectionDistancesAlongStep) {
            if (entry == null || entry.first == null || entry.second == null) {
                continue;
            }
            double segmentStartDistance = entry.second;
            // indexOf finds the first equal entry, so a repeated pair always looks ahead from its
            // first occurrence.
            int index = intersectionDistancesAlongStep.indexOf(entry) + 1;
            if (index < intersectionDistancesAlongStep.size()) {
                Pair<StepIntersection, Double> nextEntry = intersectionDistancesAlongStep.get(index);
                if (nextEntry != null && nextEntry.second != null) {
                    double segmentEndDistance = nextEntry.second;
                    if (distanceTraveled > segmentStartDistance
                            && distanceTraveled < segmentEndDistance) {
                        return entry.first;
                    }
                }
            } else {
                // This branch returns on the last entry in both cases, so the loop never reaches
                // the fallback below once it gets here.
                if (distanceTraveled > entry.second) {
                    return entry.first;
                }
                return intersectionDistancesAlongStep.get(0).first;
            }
        }

        // Only reached when the distance list is empty or every entry was null or skipped.
        return intersectionList.isEmpty() ? null : intersectionList.get(0);
    }

    /**
     * Returns the intersection after currentIntersection in the list, or the upcoming step's first
     * intersection once the list is used up. When currentIntersection is not in the list, indexOf
     * gives -1 and the first list element is returned.
     */
    public static StepIntersection nextIntersectionAfter(
            List<StepIntersection> intersections,
            LegStep upComingStep,
            StepIntersection currentIntersection) {
        if (intersections.isEmpty()) {
            List<StepIntersection> upcomingStepIntersections = upComingStep == null ? null : upComingStep.intersections();
            return upcomingStepIntersections != null && !upcomingStepIntersections.isEmpty() ? upcomingStepIntersections.get(0) : null;
        } else {
            int currentIndex = intersections.indexOf(currentIntersection);
            if (currentIndex + 1 < intersections.size()) {
                return intersections.get(currentIndex + 1);
            } else {
                List<StepIntersection> upcomingStepIntersections = upComingStep == null ? null : upComingStep.intersections();
                return upcomingStepIntersections != null && !upcomingStepIntersections.isEmpty() ? upcomingStepIntersections.get(0) : null;
            }
        }
    }

    public final StepProgress copy() {
        return new StepProgress(this);
    }

    public final int precision() {
        return polylinePrecision;
    }

    /**
     * Check whether a step should be advanced and update distance remaining.
     *
     * @param options the navigator providing the navigation options
     * @param rawLocation the current user location
     * @return true if step should be advanced
     */
    public final boolean update(GarvevelNav options, Location rawLocation) {
        // Builds the snapped position; with fewer than two points there is no line to snap to, so
        // the raw fix is used and currentPointIndex keeps its old value.
        Point snappedPoint;
        if (currentStepPoints == null || currentStepPoints.size() < 2) {
            snappedPoint = Point.fromLngLat(rawLocation.getLongitude(), rawLocation.getLatitude());
        } else {
            Feature feature = TurfMisc.nearestPointOnLine(Point.fromLngLat(rawLocation.getLongitude(), rawLocation.getLatitude()), currentStepPoints);
            currentPointIndex = feature.getNumberProperty("index").intValue();
            snappedPoint = (Point) feature.geometry();
        }
        LegStep currentStep = this.currentStep;
        LegStep upcomingStep = this.upComingStep;
        List<Point> pointsToCurrentManeuver = this.currentStepPoints;
        // The maneuver target is the upcoming step's maneuver point or, on the final step, the
        // last point of the current step.
        Point currentManeuverPosition = upcomingStep != null ?
                upcomingStep.maneuver().location()
                : pointsToCurrentManeuver == null || pointsToCurrentManeuver.isEmpty() ? null : pointsToCurrentManeuver.get(pointsToCurrentManeuver.size() - 1);
        // update distance remaining
        double newDistanceRemaining;
        if (currentStep.geometry() != null) {
            // The step line is decoded again from the polyline here, not taken from
            // currentStepPoints.
            LineString stepLineString = LineString.fromPolyline(currentStep.geometry(), polylinePrecision);
            // When the snapped point already equals the target, no slice is needed and the
            // remaining distance is zero.
            if (!snappedPoint.equals(currentManeuverPosition) && stepLineString.coordinates().size() >= 2) {
                newDistanceRemaining = TurfMeasurement.length(
                        LineSliceUtils.lineSlice(snappedPoint, currentManeuverPosition, stepLineString), "meters");
            } else {
                newDistanceRemaining = 0.0;
            }
        } else {
            newDistanceRemaining = 0.0;
        }
        distanceRemaining = newDistanceRemaining;
        // Slicing can come out longer than the step's reported distance; the clamp keeps
        // distanceTraveled from going negative.
        if (distanceRemaining > this.currentStep.distance()) {
            distanceRemaining = this.currentStep.distance();
        }
        distanceTraveled = this.currentStep.distance() - distanceRemaining;
        float progress = 1f;
        // A zero-length step counts as fully traveled (fraction 1) instead of dividing by zero.
        if (this.currentStep.distance() > 0) {
            progress = (float) (distanceTraveled / this.currentStep.distance());
        }
        fractionTraveled = progress;
        // Duration scales linearly with distance: a 120 s step with 0.25 traveled has 90 s left.
        durationRemaining = this.currentStep.duration() * (1 - fractionTraveled);
        StepIntersection newIntersection = intersectionAtDistance(
                intersections,
                intersectionDistancesAlongStep,
                distanceTraveled
        );
        currentIntersection = newIntersection;
        upcomingIntersection = nextIntersectionAfter(intersections, this.upComingStep, currentIntersection);

        // Read as an angle tolerance in degrees: it is compared against bearing differences below,
        // not against distances.
        double turnDuration = options.navEngineConfig().maxTurnCompletionOffset();

        // maneuver zone radius: half the arrow length along the step, or the configured radius
        double turnCompletionOffset;
        // The zone radius follows the maneuver arrow: an arrow spanning 60 m of the step gives a
        // 30 m zone. Missing arrow points or a zero-length slice fall back to the configured
        // radius.
        List<Point> arrowPoints = PointsUtils.obtainArrowPointsFromStepProgress(this);
        if (arrowPoints == null || arrowPoints.size() < 2) {
            turnCompletionOffset = options.navEngineConfig().maneuverZoneRadius();
        } else {
            double metersBeforeEndOfArrow;
            Point arrowStart = arrowPoints.get(0);
            Point arrowEnd = arrowPoints.get(arrowPoints.size() - 1);
            if (currentStep.geometry() != null) {
                LineString stepLineString = LineString.fromPolyline(currentStep.geometry(), polylinePrecision);
                if (!arrowStart.equals(arrowEnd) && stepLineString.coordinates().size() >= 2) {
                    metersBeforeEndOfArrow = TurfMeasurement.length(
                            LineSliceUtils.lineSlice(arrowStart, arrowEnd, stepLineString), "meters");
                } else {
                    metersBeforeEndOfArrow = 0.0;
                }
            } else {
                metersBeforeEndOfArrow = 0.0;
            }
            if (metersBeforeEndOfArrow == 0.0) {
                turnCompletionOffset = options.navEngineConfig().maneuverZoneRadius();
            } else {
                // give half the advised distance to complete the turn
                turnCompletionOffset = metersBeforeEndOfArrow / 2;
            }
        }

        // Only meaningful when there is a step to advance into, so the last step never enters the
        // zone.
        boolean withinManeuverRadius = (upcomingStep != null) && (distanceRemaining < turnCompletionOffset);

        boolean inZoneEligible = false;
        if (withinManeuverRadius) {
            // Position gate: the user must be closer to the upcoming step than to the current step, and within the zone
            Point userPoint = Point.fromLngLat(rawLocation.getLongitude(), rawLocation.getLatitude());
            // Compares the raw fix, not the snapped point, against both step geometries, so a fix
            // drifting onto the next road counts as closer to the end.
            double minStartDistance = MeasurementUtils.userTrueDistanceFromStep(userPoint, currentStep, polylinePrecision);
            double minEndDistance = MeasurementUtils.userTrueDistanceFromStep(userPoint, upcomingStep, polylinePrecision);
            boolean endIsCloser = minEndDistance < minStartDistance;
            boolean writeByLocation = endIsCloser && minEndDistance < turnCompletionOffset;

            boolean eligible = false;
            if (writeByLocation) {
                // Within the last min(8 m, 35% of the radius) no heading check is done. With a 30
                // m radius the cutoff is 8 m; with a 10 m radius it is 3.5 m.
                if (!(distanceRemaining <= Math.min(8.0, turnCompletionOffset * 0.35))) {
                    // Farther out, the fix's heading must agree with the maneuver's bearing after,
                    // or bearing before when that is missing. A fix without bearing, or a maneuver
                    // without either bearing, is not eligible.
                    if (rawLocation.hasBearing() && upComingStep.maneuver() != null) {
                        StepManeuver maneuver = upComingStep.maneuver();
                        Double maneuverBearing = maneuver.bearingAfter() != null ? maneuver.bearingAfter() : maneuver.bearingBefore();

                        if (maneuverBearing != null) {
                            double deviation = MathUtils.differenceBetweenAngles(
                                    maneuverBearing,
                                    rawLocation.getBearing()
                            );

                            // U-turns allow 140 degrees because the heading swings widely during
                            // the turn; other maneuvers allow 90.
                            double threshold = ManeuverUtils.isUTurn(maneuver.modifier()) ? 140 : 90;

                            eligible = deviation <= threshold;
                        }
                    }
                } else {
                    eligible = true;
                }
            }

            inZoneEligible = eligible;
        }

        if (inZoneEligible) {
            StepManeuver maneuver = upComingStep != null ? upComingStep.maneuver() : null;

            long nowMs = System.currentTimeMillis();
            // The first eligible fix only opens the zone and records the starting time, distance
            // and location; it can never advance on its own because two samples are required.
            if (!this.inManeuverZone) {
                this.inManeuverZone = true;
                this.zoneEntryTimeMillis = nowMs;
                this.zoneSampleCount = 1;
                this.distanceAtZoneEntry = distanceRemaining;
                this.locationAtZoneEntry = new Location(rawLocation);
            } else {
                this.zoneSampleCount++;
            }

            double timeInZoneSeconds = Math.max(0.0, (nowMs - this.zoneEntryTimeMillis) / 1000.0);

            boolean isUTurn = (maneuver != null) && ManeuverUtils.isUTurn(maneuver.modifier());
            double requiredTime = isUTurn ? 1.0 : 1.2;
            // Example: a turn entered at t=0 advances no earlier than a fix at 1.2 s, or 1.0 s for
            // a U-turn, and only on the zone's second or later sample.
            boolean timeOk = timeInZoneSeconds >= requiredTime && this.zoneSampleCount >= 2;
            if (timeOk) {
                double progressDeltaMeters = Math.max(0.0, this.distanceAtZoneEntry - this.distanceRemaining);
                double displacementMeters = this.locationAtZoneEntry != null ? this.locationAtZoneEntry.distanceTo(rawLocation) : 0.0;
                double speed = rawLocation.hasSpeed() ? rawLocation.getSpeed() : 0.0;

                // Any one kind of movement is enough, which keeps a stationary fix that jitters in
                // place from advancing the step. Example: 1.5 m closer by slicing, 2 m moved in a
                // straight line, or a reported speed of at least 1 m/s.
                boolean progressOk = progressDeltaMeters >= 1.5 ||
                        displacementMeters >= 2.0 ||
                        speed >= 1.0;

                if (progressOk) {
                    // Zone state is cleared before returning so the next step's progress starts
                    // fresh.
                    this.inManeuverZone = false;
                    this.zoneEntryTimeMillis = 0L;
                    this.zoneSampleCount = 0;
                    this.distanceAtZoneEntry = 0.0;
                    this.locationAtZoneEntry = null;
                    return true;
                }
            }
        }

        // Checked again without the zone gates, as the fallback path when the hysteresis has not
        // fired.
        boolean nearUpcomingManeuver = this.distanceRemaining < turnCompletionOffset;

        boolean completedManeuver = false;
        // Without an upcoming step completedManeuver stays false, so only atStepEnd can finish the
        // final step.
        if (this.upComingStep != null) {
            // current step bearing after === next step bearing before
            // since StepManeuver bearing is nullable, return default of 0
            double currentStepBearing = MathUtils.wrap(
                    this.upComingStep.maneuver().bearingBefore() != null ? this.upComingStep.maneuver().bearingBefore() : 0.0,
                    0, 360);
            double nextStepBearing = MathUtils.wrap(
                    this.upComingStep.maneuver().bearingAfter() != null ? this.upComingStep.maneuver().bearingAfter() : 0.0,
                    0, 360);
            double turnAngle = MathUtils.differenceBetweenAngles(currentStepBearing, nextStepBearing);

            // In the case of continue maneuvers, the bearings before and after may be
            // equal or very close to each other. Then the step is only finished
            // once no distance remains.
            double immediateDistance = 0;
            // Example: bearings 0 and 10 differ by 10, which is a near-straight continue under a
            // 30 degree tolerance and needs exactly zero distance left. Bearings 0 and 90 instead
            // need the fix's heading within 30 degrees of 90.
            if (turnAngle <= turnDuration) {
                completedManeuver = this.distanceRemaining == immediateDistance;
            } else {
                // Otherwise, check if the user bearing is within the turn completion threshold; a
                // fix without a bearing (its value reads 0, north) cannot complete the turn
                double userBearing = MathUtils.wrap(rawLocation.getBearing(), 0, 360);
                double userAngle = MathUtils.differenceBetweenAngles(nextStepBearing, userBearing);
                completedManeuver = rawLocation.hasBearing() && userAngle <= turnDuration;
            }
        }

        // Within half a meter of the end the step finishes even if the heading check failed.
        boolean atStepEnd = this.distanceRemaining <= 0.5 && !completedManeuver;

        // A matching heading alone is not enough; it must also come within the zone radius, so
        // turning early on a parallel road does not advance.
        if ((completedManeuver && nearUpcomingManeuver) || atStepEnd) {
            this.inManeuverZone = false;
            this.zoneEntryTimeMillis = 0L;
            this.zoneSampleCount = 0;
            this.distanceAtZoneEntry = 0.0;
            this.locationAtZoneEntry = null;
            return true;
        }

        // Any ineligible fix drops the zone state, so leaving and re-entering the zone restarts
        // the timer and sample count.
        if (!inZoneEligible) {
            this.inManeuverZone = false;
            this.zoneEntryTimeMillis = 0L;
            this.zoneSampleCount = 0;
            this.distanceAtZoneEntry = 0.0;
            this.locationAtZoneEntry = null;
        }
        return false;
    }

    @Override
    public final String toString() {
        // checkDistance is the step's full reported distance, shown beside distanceRemaining so
        // the two can be compared.
        double checkDistance = currentStep.distance();
        return "StepProgress{"
                + "\nstepIndex=" + stepIndex
                + "\n, currentPointIndex=" + currentPointIndex
                + "\n, durationRemaining=" + durationRemaining
                + "\n, checkDistance=" + checkDistance
                + "\n, distanceRemaining=" + distanceRemaining
                + "\n, distanceTraveled=" + distanceTraveled
                + "\n, fractionTraveled=" + fractionTraveled
                + '}';
    }
}
