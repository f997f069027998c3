// Stand-in for the map maker's geometry library (not available here), written from its callers.
package ai.garvevel.kits.turf;

import ai.garvevel.kits.geojson.Feature;
import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;

import java.util.ArrayList;
import java.util.List;

public final class TurfMisc {
    private TurfMisc() {
    }

    /** The part of line between the points on it nearest to startPt and stopPt. */
    public static LineString lineSlice(Point startPt, Point stopPt, LineString line) {
        // Unlike the library's lineSlice, which throws a TurfException when the line has fewer
        // than 2 coordinates, this stub makes no such check, so an empty line fails with an
        // IndexOutOfBoundsException from coords.get(0) in nearestPointOnLine.
        List<Point> coords = line.coordinates();
        Feature startVertex = nearestPointOnLine(startPt, coords);
        Feature stopVertex = nearestPointOnLine(stopPt, coords);
        if (startVertex.getNumberProperty("index").intValue() > stopVertex.getNumberProperty("index").intValue()) {
            Feature swap = startVertex;
            startVertex = stopVertex;
            stopVertex = swap;
        }
        List<Point> points = new ArrayList<>();
        points.add((Point) startVertex.geometry());
        for (int i = startVertex.getNumberProperty("index").intValue() + 1;
             i <= stopVertex.getNumberProperty("index").intValue(); i++) {
            points.add(coords.get(i));
        }
        points.add((Point) stopVertex.geometry());
        return LineString.fromLngLats(points);
    }

    /** The part of line between the distances startDist and stopDist along it. */
    public static LineString lineSliceAlong(LineString line, double startDist, double stopDist,
                                            @TurfConstants.TurfUnitCriteria String units) {
        List<Point> coords = line.coordinates();
        if (coords.size() < 2) {
            throw new TurfException("Turf lineSlice requires a LineString Geometry made up of at"
                    + " least 2 coordinates. The LineString passed in only contains " + coords.size() + ".");
        }
        if (startDist == stopDist) {
            throw new TurfException("Start and stop distance in Turf lineSliceAlong cannot equal each other.");
        }
        List<Point> slice = new ArrayList<>();
        double travelled = 0;
        for (int i = 0; i < coords.size(); i++) {
            if (startDist >= travelled && i == coords.size() - 1) {
                break;
            }
            if (travelled > startDist && slice.isEmpty()) {
                double overshot = startDist - travelled;
                if (overshot == 0) {
                    slice.add(coords.get(i));
                    return LineString.fromLngLats(slice);
                }
                double direction = TurfMeasurement.bearing(coords.get(i), coords.get(i - 1)) - 180;
                slice.add(TurfMeasurement.destination(coords.get(i), overshot, direction, units));
            }
            if (travelled >= stopDist) {
                double overshot = stopDist - travelled;
                if (overshot == 0) {
                    slice.add(coords.get(i));
                    return LineString.fromLngLats(slice);
                }
                double direction = TurfMeasurement.bearing(coords.get(i), coords.get(i - 1)) - 180;
                slice.add(TurfMeasurement.destination(coords.get(i), overshot, direction, units));
                return LineString.fromLngLats(slice);
            }
            if (travelled >= startDist) {
                slice.add(coords.get(i));
            }
            if (i == coords.size() - 1) {
                return LineString.fromLngLats(slice);
            }
            travelled += TurfMeasurement.distance(coords.get(i), coords.get(i + 1), units);
        }
        if (travelled < startDist) {
            throw new TurfException("Start position is beyond line");
        }
        return LineString.fromLngLats(slice);
    }

    /** Distance in kilometers; see the three-argument form. */
    public static Feature nearestPointOnLine(Point pt, List<Point> coords) {
        return nearestPointOnLine(pt, coords, "kilometers");
    }

    /**
     * The point on the line closest to pt, with number properties "index" (vertex index where the
     * snapped segment starts, or the snapped vertex) and "dist" (distance from pt, in units).
     */
    public static Feature nearestPointOnLine(Point pt, List<Point> coords,
                                             @TurfConstants.TurfUnitCriteria String units) {
        // The library's nearestPointOnLine throws a TurfException for fewer than 2 coordinates.
        // This stub does not check: a single point comes back as itself with index 0, and an empty
        // list fails here on coords.get(0).
        Point closest = coords.get(0);
        double closestDist = TurfMeasurement.distance(pt, closest, units);
        int closestIndex = 0;
        for (int i = 0; i < coords.size() - 1; i++) {
            Point start = coords.get(i);
            Point stop = coords.get(i + 1);
            double startDist = TurfMeasurement.distance(pt, start, units);
            double stopDist = TurfMeasurement.distance(pt, stop, units);
            double height = Math.max(startDist, stopDist);
            double direction = TurfMeasurement.bearing(start, stop);
            Point perpendicular1 = TurfMeasurement.destination(pt, height, direction + 90, units);
            Point perpendicular2 = TurfMeasurement.destination(pt, height, direction - 90, units);
            Point intersection = intersect(perpendicular1, perpendicular2, start, stop);
            if (startDist < closestDist) {
                closest = start;
                closestDist = startDist;
                closestIndex = i;
            }
            if (stopDist < closestDist) {
                closest = stop;
                closestDist = stopDist;
                closestIndex = i + 1;
            }
            if (intersection != null) {
                double intersectionDist = TurfMeasurement.distance(pt, intersection, units);
                if (intersectionDist < closestDist) {
                    closest = intersection;
                    closestDist = intersectionDist;
                    closestIndex = i;
                }
            }
        }
        Feature feature = Feature.fromGeometry(closest);
        feature.addNumberProperty("dist", closestDist);
        feature.addNumberProperty("index", closestIndex);
        return feature;
    }

    /** Crossing of segments a1-a2 and b1-b2 in plain lng/lat, or null if they do not cross. */
    private static Point intersect(Point a1, Point a2, Point b1, Point b2) {
        double denominator = (b2.latitude() - b1.latitude()) * (a2.longitude() - a1.longitude())
                - (b2.longitude() - b1.longitude()) * (a2.latitude() - a1.latitude());
        if (denominator == 0) {
            return null;
        }
        double dLng = a1.longitude() - b1.longitude();
        double dLat = a1.latitude() - b1.latitude();
        double ua = ((b2.longitude() - b1.longitude()) * dLat - (b2.latitude() - b1.latitude()) * dLng) / denominator;
        double ub = ((a2.longitude() - a1.longitude()) * dLat - (a2.latitude() - a1.latitude()) * dLng) / denominator;
        if (ua < 0 || ua > 1 || ub < 0 || ub > 1) {
            return null;
        }
        return Point.fromLngLat(a1.longitude() + ua * (a2.longitude() - a1.longitude()),
                a1.latitude() + ua * (a2.latitude() - a1.latitude()));
    }
}
