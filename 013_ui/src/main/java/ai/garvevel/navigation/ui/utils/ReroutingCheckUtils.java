/*
 * Decides whether a location has left the planned route by comparing it with nearby road geometry.
 * isOffRoute finds the closest road line in the supplied features and checks that the user's
 * heading runs along that line. It then compares the distance to the planned step points with the
 * distance to that road. The margin that difference must reach comes from
 * calculateDynamicTolerance, which narrows near intersections whose entry bearings match the
 * heading and near step endpoints. getTurnSide is a separate planar left/right test.
 */
package ai.garvevel.navigation.ui.utils;

import ai.garvevel.kits.directions.models.StepIntersection;
import ai.garvevel.kits.geojson.Feature;
import ai.garvevel.kits.geojson.Geometry;
import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.MultiLineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.kits.turf.TurfMisc;
import ai.garvevel.navigation.core.navigator.LegProgress;
import ai.garvevel.navigation.core.utils.LogUtil;
import ai.garvevel.navigation.core.utils.ManeuverUtils;
import ai.garvevel.navigation.core.utils.MathUtils;
import ai.garvevel.navigation.core.utils.MeasurementUtils;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class ReroutingCheckUtils {
    /**
     * Base tolerance in meters; calculateDynamicTolerance returns 1, 2 or 3 times it, that is 6,
     * 12 or 18 m. It is a mutable package-visible static, so changing it affects every later
     * check.
     */
    static double baseTolerance = 6d;

    /**
     * Check if off route
     *
     * @param location  location
     * @param features  features
     * @param legProgress legProgress
     * @return true if off route
     */
    public static boolean isOffRoute(Location location, List<Feature> features, LegProgress legProgress) {
        // A null or empty feature list leaves nothing to compare against and yields false, as does
        // a list where no line is usable.
        if (features != null && !features.isEmpty()) {
            Point locationPoint = Point.fromLngLat(location.getLongitude(), location.getLatitude());
            List<LineString> lineStringList = extractLineStrings(features);
            // -1 marks "no line yet"; measured distances are never negative, so the first usable
            // line always becomes the initial candidate.
            double nearestLineDistance = -1;
            Point computeSnapPoint = null;
            LineString newRouteLinestring = null;
            for (LineString lineString : lineStringList) {
                // Lines with fewer than two coordinates cannot be snapped to.
                if (lineString.coordinates().isEmpty() || lineString.coordinates().size() == 1) {
                    continue;
                }
                Point snapPoint = (Point) TurfMisc.nearestPointOnLine(locationPoint, lineString.coordinates()).geometry();
                if (snapPoint == null) {
                    continue;
                }
                double d;
                // When the snap has an infinite coordinate, the distance is measured to the line's
                // first coordinate instead, while the snap point itself is still recorded.
                if (Double.isInfinite(snapPoint.latitude()) || Double.isInfinite(snapPoint.longitude())) {
                    d = TurfMeasurement.distance(locationPoint, lineString.coordinates().get(0), "meters");
                } else {
                    d = TurfMeasurement.distance(locationPoint, snapPoint, "meters");
                }
                if (nearestLineDistance == -1) {
                    nearestLineDistance = d;
                    computeSnapPoint = snapPoint;
                    newRouteLinestring = lineString;
                }

                // Strict comparison keeps the earlier line when two distances tie.
                if (nearestLineDistance > d) {
                    computeSnapPoint = snapPoint;
                    newRouteLinestring = lineString;
                    nearestLineDistance = d;
                }
            }

            // Snaps onto legProgress.stepPoints, the planned geometry, for the distance comparison
            // below.
            Point snapPointOnNewRoute = (Point) TurfMisc.nearestPointOnLine(locationPoint, LineString.fromLngLats(legProgress.stepPoints).coordinates()).geometry();
            if (snapPointOnNewRoute != null && newRouteLinestring != null) {
                double offsetInMeters = 2d;
                // Projects 2 m further along the nearest road from its snap point to get a local
                // road direction. For example, if the snap lies 120 m from the line's start, the
                // point is taken at 122 m. A null result is treated as still on route.
                Point point = TurfMeasurement.along(newRouteLinestring, TurfMeasurement.length(TurfMisc.lineSlice(newRouteLinestring.coordinates().get(0), computeSnapPoint, newRouteLinestring), "meters") + offsetInMeters, "meters");
                if (point == null) {
                    return false;
                }
                double bearingForDirection = TurfMeasurement.bearing(computeSnapPoint, point);
                LogUtil.w("OFF-ROUTE", "snapPointOnNewRoute: " + computeSnapPoint.coordinates());
                // The gap between the road direction and the device bearing is wrapped with bounds
                // 0 and 180, then folded above 90, so travelling either way along the road counts
                // as aligned; for example, 170 becomes 10.
                double angle = MathUtils.wrap(MeasurementUtils.getBearingActualAngle(bearingForDirection, location.getBearing()), 0, 180d);
                if (angle > 90) {
                    angle = 180d - angle;
                }
                // Allowed misalignment is 15 degrees, or 90 when the current step's maneuver is a
                // turn; the int cast below truncates, so 15.9 still passes the 15 limit.
                int maxAngleOffset = 15;
                if (ManeuverUtils.isTurnManeuver(legProgress.currentStepProgress.currentStep.maneuver().type())) {
                    maxAngleOffset = 90;
                }
                LogUtil.w("OFF-ROUTE", "normalizedAngle:" + angle);
                // A heading that crosses the nearest road instead of following it is not reported
                // as off route.
                if ((int) angle > maxAngleOffset) {
                    return false;
                }
                double distanceFromNewRoute = TurfMeasurement.distance(locationPoint, snapPointOnNewRoute, "meters");
                // Positive when the road is closer than the planned route. For example, a route 25
                // m away and a road 5 m away give 20, which is off route even at the widest 18 m
                // tolerance; a difference of 10 counts only where the tolerance is 6.
                double distanceDiff = distanceFromNewRoute - nearestLineDistance;
                LogUtil.w("OFF-ROUTE", "network distanceDiff :" + distanceDiff);
                double dynamicTolerance = calculateDynamicTolerance(legProgress, locationPoint, location.getBearing());
                LogUtil.w("OFF-ROUTE", "network dynamicTolerance :" + dynamicTolerance);
                return distanceDiff >= dynamicTolerance;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Extract line strings from features
     *
     * @param features features
     * @return line strings
     */
    public static List<LineString> extractLineStrings(List<Feature> features) {
        // Keeps only LineString and MultiLineString geometries, rebuilding each from its JSON
        // form. A MultiLineString contributes each of its parts, and null or other geometry types
        // are skipped.
        List<LineString> lineStrings = new ArrayList<>();
        for (Feature feature : features) {
            Geometry geometry = feature.geometry();
            if (geometry == null) {
                continue;
            }
            if (geometry.type().equals("MultiLineString")) {
                lineStrings.addAll(MultiLineString.fromJson(geometry.toJson()).lineStrings());
            } else if (geometry.type().equals("LineString")) {
                lineStrings.add(LineString.fromJson(geometry.toJson()));
            }
        }
        return lineStrings;
    }

    /**
     * Calculate dynamic tolerance
     *
     * @param legProgress   legProgress
     * @param userLocation  userLocation
     * @param userBearing   userBearing
     * @return dynamic tolerance
     */
    public static double calculateDynamicTolerance(LegProgress legProgress, Point userLocation, float userBearing) {

        // Without progress data the widest margin is used. Otherwise the order matters: a matching
        // intersection entry bearing gives 6 m before the endpoint test is tried, being near a
        // step endpoint gives 12 m, and anywhere else gives 18 m.
        if (legProgress == null) {
            return baseTolerance * 3;
        }
        boolean isNearBearingStep = hasNearbyTurnBearing(legProgress, userLocation, userBearing);
        if (isNearBearingStep) {
            return baseTolerance;
        }
        boolean isNearStepEndPoint = isNearStepEndpoint(legProgress, userLocation);

        if (isNearStepEndPoint) {
            return baseTolerance * 2;
        }
        return baseTolerance * 3;
    }


    /**
     * Check if user location is near the start or end point of step
     *
     * @param legProgress legProgress
     * @param userLocation userLocation
     * @return true if user location is near the start or end point of step
     */
    public static boolean isNearStepEndpoint(LegProgress legProgress, Point userLocation) {
        // Needs at least two step points so that start and end are separate entries; being within
        // 40 m of either one counts as near.
        if (legProgress.currentStepProgress.currentStepPoints == null || legProgress.currentStepProgress.currentStepPoints.size() < 2) {
            return false;
        }
        double dToStart = TurfMeasurement.distance(userLocation, legProgress.currentStepProgress.currentStepPoints.get(0), "meters");
        double dToEnd = TurfMeasurement.distance(userLocation, legProgress.currentStepProgress.currentStepPoints.get(legProgress.currentStepProgress.currentStepPoints.size() - 1), "meters");
        if (dToStart < 40d) {
            return true;
        }
        if (dToEnd < 40d) {
            return true;
        }
        return false;
    }

    /**
     * Check if the nearest intersection of the current step has an entry bearing,
     * other than the out bearing, that matches the user bearing
     *
     * @param legProgress legProgress
     * @param userLocation userLocation
     * @param userBearing userBearing
     * @return true if such an entry bearing is found
     */
    public static boolean hasNearbyTurnBearing(LegProgress legProgress, Point userLocation, float userBearing) {
        // Only the current step's intersections are considered; none at all means false.
        List<StepIntersection> intersections = legProgress.currentStepProgress.currentStep.intersections();
        if (intersections == null || intersections.isEmpty()) {
            return false;
        }
        StepIntersection nearestStepIntersection = intersections.get(0);
        double minDistance = Double.POSITIVE_INFINITY;
        // Linear scan for the closest intersection; seeding with the first entry guarantees a
        // result even if no distance beats infinity.
        for (StepIntersection intersection : intersections) {
            double distance = TurfMeasurement.distance(userLocation, intersection.location());
            if (distance < minDistance) {
                minDistance = distance;
                nearestStepIntersection = intersection;
            }
        }
        // A location exactly equal to the nearest intersection's location returns false.
        if (nearestStepIntersection.location().equals(userLocation)) {
            return false;
        }
        // Intersections farther than 40, as measured by the two-argument distance call above, are
        // ignored.
        if (minDistance > 40) {
            return false;
        }

        if (nearestStepIntersection.entry() != null && nearestStepIntersection.bearings() != null) {
            // Bearing of the outgoing road, or -1 when out is missing or outside the bearings
            // list; entries equal to it are skipped below, so the outgoing road itself never
            // produces a match.
            int outFlag = -1;
            if (nearestStepIntersection.out() != null && nearestStepIntersection.out() >= 0) {
                if (nearestStepIntersection.out() < nearestStepIntersection.bearings().size()) {
                    outFlag = nearestStepIntersection.bearings().get(nearestStepIntersection.out());
                }
            }
            // Walks the entry flags that also have a bearing at the same index; the first allowed
            // entry bearing within 15 degrees of the user bearing, after int truncation, returns
            // true.
            for (int i = 0; i < nearestStepIntersection.entry().size(); i++) {
                boolean isEntry = nearestStepIntersection.entry().get(i);
                if (i < nearestStepIntersection.bearings().size()) {
                    if (isEntry) {
                        int bearing = nearestStepIntersection.bearings().get(i);
                        if (outFlag == bearing) {
                            continue;
                        }
                        double v = MeasurementUtils.getBearingActualAngle(bearing, userBearing);
                        if ((int) v <= 15) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * Get turn side
     *
     * @param userLocation userLocation
     * @param lastStepPoint lastStepPoint
     * @param newStepPoint newStepPoint
     * @return left or right or unknown
     */
    public static String getTurnSide(Point userLocation, Point lastStepPoint, Point newStepPoint) {
        // Treats longitude as x and latitude as y with the user as origin; the sign of the cross
        // product of A and B gives the side. For example, A = (1, 0) and B = (0, 1) give 1, so
        // "left"; collinear points, or a point equal to the user, give "unknown".
        double vectorAx = lastStepPoint.longitude() - userLocation.longitude();
        double vectorAy = lastStepPoint.latitude() - userLocation.latitude();
        double vectorBx = newStepPoint.longitude() - userLocation.longitude();
        double vectorBy = newStepPoint.latitude() - userLocation.latitude();
        double crossProduct = vectorAx * vectorBy - vectorAy * vectorBx;
        if (crossProduct > 0) {
            return "left";
        } else if (crossProduct < 0) {
            return "right";
        } else {
            return "unknown";
        }
    }
}
