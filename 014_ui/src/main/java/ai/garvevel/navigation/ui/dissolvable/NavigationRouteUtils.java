/*
 * Cuts the part of a route line between two along-line distances, keeping walk state in a
 * SliceRouteLineResult so later calls need not restart at the first vertex. sliceRouteLine resumes
 * from the stored vertex index and distance and appends to the result's own point list.
 * sliceRouteLineCached first steps back over cached segment lengths until it is behind the start.
 * It collects into a fresh list and hands the remaining vertices to TurfMisc.lineSliceAlong when
 * its own walk ends short of the start.
 */
package ai.garvevel.navigation.ui.dissolvable;

import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfConstants;
import ai.garvevel.kits.turf.TurfException;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.kits.turf.TurfMisc;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

class NavigationRouteUtils {

    private static final String INDEX_KEY = "index";

    /**
     * Walks the vertices from the stored index, with travelDist holding the along-line distance of
     * vertex i. It adds an interpolated start point, every vertex in between and an interpolated
     * stop point, then returns the same result object with its line string, index and distance
     * updated.
     */
    @NonNull
    public static SliceRouteLineResult sliceRouteLine(@NonNull LineString geometry,
                                                      @FloatRange(from = 0) double startDistance,
                                                      @FloatRange(from = 0) double stopDistance,
                                                      SliceRouteLineResult result,
                                                      @NonNull
                                                      @TurfConstants.TurfUnitCriteria String units) {
        List<Point> coords = geometry.coordinates();

        // Equal start and stop distances are nudged apart so that a slice can still be produced.
        if (startDistance == stopDistance) {
            stopDistance += 0.1;
        }

        if (coords.size() < 2) {
            throw new TurfException("Turf lineSlice requires a LineString Geometry made up of at"
                    + " least 2 coordinates. The LineString passed in only contains "
                    + coords.size() + ".");
        }

        if (startDistance == stopDistance) {
            throw new TurfException(
                    "Start and stop distance in Turf lineSliceAlong cannot equal each other.");
        }

        if (result == null) {
            result = new SliceRouteLineResult();
        }
        // Points are appended to the result's own list, so a result reused across calls keeps
        // earlier points at the front.
        List<Point> finalCoords = result.getPoints();
        double travelDist = result.getDistance();
        int i = result.getIndex();
        while (i < coords.size()) {
            result.setIndex(i);
            // A start at or past the last vertex ends the walk with nothing sliced; the check
            // after the loop then throws if the start lies beyond the line's length.
            if (startDistance >= travelDist && i == coords.size() - 1) {
                break;
            }
            // The first vertex past the start has been reached with nothing collected, so the
            // start point is placed on the segment from vertex i-1: the negative remainder along
            // the reversed bearing moves back from vertex i. With vertices at 0, 10 and 20 m and a
            // start of 15, vertex 2 gives -5, a point 5 m before it.
            if (travelDist > startDistance && finalCoords.size() == 0) {
                double remainDistance = startDistance - travelDist;
                if (remainDistance == 0) {
                    finalCoords.add(coords.get(i));
                    result.setIndex(i);
                    result.setLineString(LineString.fromLngLats(finalCoords));
                    return result;
                }
                double direction = TurfMeasurement.bearing(coords.get(i), coords.get(i - 1)) - 180;
                Point interpolated = TurfMeasurement.destination(coords.get(i),
                        remainDistance, direction, units);
                finalCoords.add(interpolated); // first interpolated point
            }

            // The stop point is placed the same way and the slice returned; with the vertices
            // above and a stop of 18, the remainder -2 puts it 2 m before vertex 2, while an exact
            // match adds the vertex itself.
            if (travelDist >= stopDistance) {
                double remainDistance = stopDistance - travelDist;
                if (remainDistance == 0) {
                    finalCoords.add(coords.get(i));
                    result.setLineString(LineString.fromLngLats(finalCoords));
                    return result;
                }
                double direction = TurfMeasurement.bearing(coords.get(i), coords.get(i - 1)) - 180;
                Point interpolated = TurfMeasurement.destination(coords.get(i),
                        remainDistance, direction, units);
                finalCoords.add(interpolated); // last interpolated point
                result.setLineString(LineString.fromLngLats(finalCoords));
                return result;
            }

            if (travelDist >= startDistance) {
                finalCoords.add(coords.get(i));
            }

            // Reaching the last vertex before the stop returns what was collected, so a stop
            // beyond the line's length is clipped to its end.
            if (i == coords.size() - 1) {
                result.setLineString(LineString.fromLngLats(finalCoords));
                return result;
            }
            // The new index is stored at the top of the next pass and the distance here, so both
            // describe the same vertex when the result is reused.
            travelDist += TurfMeasurement.distance(coords.get(i), coords.get(i + 1), units);
            i++;
            result.setDistance(travelDist);
        }

        if (travelDist < startDistance) {
            throw new TurfException("Start position is beyond line");
        }
        result.setIndex(coords.size() - 1);
        result.setLineString(LineString.fromLngLats(finalCoords));
        return result;

    }

    /**
     * Same walk as sliceRouteLine, but it collects into a new list on each call and records every
     * segment length it passes in the result's bounded cache, so a later call can move back toward
     * its new start.
     */
    @NonNull
    public static SliceRouteLineResult sliceRouteLineCached(@NonNull LineString geometry,
                                                            @FloatRange(from = 0) double startDistance,
                                                            @FloatRange(from = 0) double stopDistance,
                                                            SliceRouteLineResult result, // 可从上次第一个点开始计算
                                                            @NonNull
                                                            @TurfConstants.TurfUnitCriteria String units) {

        List<Point> coords = geometry.coordinates();

        if (coords.size() < 2) {
            throw new TurfException("Turf lineSlice requires a LineString Geometry made up of at"
                    + " least 2 coordinates. The LineString passed in only contains "
                    + coords.size() + ".");
        }

        if (startDistance == stopDistance) {
            throw new TurfException(
                    "Start and stop distance in Turf lineSliceAlong cannot equal each other.");
        }

        if (result == null) {
            result = new SliceRouteLineResult();
        }

        List<Point> finalCoords = new ArrayList<>(2);

        if (startDistance == stopDistance) {
            stopDistance += 0.1;
        }

        // Step back over cached segment lengths until the cached distance lies before the start distance.
        double finalDistanceSoFar = result.getDistance();
        int originalStartId = result.getIndex();
        int distancesRemove = 0;
        // The newest cached length is the segment ending at the stored index, so each removal
        // moves one vertex back. Example: index 5 at 40 m, cached lengths ending with 8 and 10,
        // start 25: 40 drops to 30, then to 22, below 25, so the walk restarts at vertex 3 from 22
        // m.
        for (int i = result.getDistances().size() - 1; i >= 0; i--) {
            if (finalDistanceSoFar >= startDistance) {
                distancesRemove++;
                finalDistanceSoFar -= result.getDistances().get(i);
                result.getDistances().remove(i);
            } else {
                break;
            }
        }

        if (originalStartId - distancesRemove < 0) {
            originalStartId = 0;
        } else {
            originalStartId = originalStartId - distancesRemove;
        }

        double travelDist = finalDistanceSoFar;

        for (int i = originalStartId; i < coords.size(); i++) {
            result.setIndex(i);
            if (startDistance >= travelDist && i == coords.size() - 1) {
                break;
            }

            if (travelDist > startDistance && finalCoords.size() == 0) {
                double remainDistance = startDistance - travelDist;
                if (remainDistance == 0) {
                    finalCoords.add(coords.get(i));
                    result.setLineString(LineString.fromLngLats(finalCoords));
                    return result;
                }
                double direction = TurfMeasurement.bearing(coords.get(i), coords.get(i - 1)) - 180;
                Point interpolated = TurfMeasurement.destination(coords.get(i), remainDistance, direction, units);
                finalCoords.add(interpolated); // first interpolated point
            }

            if (travelDist >= stopDistance) {
                double remainDistance = stopDistance - travelDist;
                if (remainDistance == 0) {
                    finalCoords.add(coords.get(i));
                    result.setIndex(i);
                    result.setLineString(LineString.fromLngLats(finalCoords));
                    return result;
                }
                double direction = TurfMeasurement.bearing(coords.get(i), coords.get(i - 1)) - 180;
                Point interpolated = TurfMeasurement.destination(coords.get(i),
                        remainDistance, direction, units);
                finalCoords.add(interpolated); // last interpolated point
                result.setLineString(LineString.fromLngLats(finalCoords));
                return result;
            }

            if (travelDist >= startDistance) {
                finalCoords.add(coords.get(i));
            }

            if (i == coords.size() - 1) {
                result.setIndex(i);
                result.setLineString(LineString.fromLngLats(finalCoords));
                return result;
            }

            double nextDist = TurfMeasurement.distance(coords.get(i), coords.get(i + 1), units);
            travelDist += nextDist;
            result.addDistance(nextDist);
            result.setDistance(travelDist);
        }

        // The loop only leaves through its break; a walk that began at the last vertex returns
        // whatever it collected, possibly no points.
        if (originalStartId == coords.size() - 1) {
            result.setLineString(LineString.fromLngLats(finalCoords));
            return result;
        } else if (travelDist < startDistance && finalCoords.size() < 2) {
            double remainDistance = startDistance - finalDistanceSoFar;
            if (remainDistance < 0) {
                result.setLineString(LineString.fromLngLats(finalCoords));
                return result;
            }
            List<Point> remainPoints = coords.subList(originalStartId, coords.size());
            LineString lineString = null;
            try {
                lineString = TurfMisc.lineSliceAlong(LineString.fromLngLats(remainPoints), remainDistance,
                        stopDistance - finalDistanceSoFar, units);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (lineString == null) {
                lineString = LineString.fromLngLats(new ArrayList<>());
            }
            result.setLineString(lineString);
            return result;
        }
        result.setLineString(LineString.fromLngLats(finalCoords));
        return result;

    }


}
