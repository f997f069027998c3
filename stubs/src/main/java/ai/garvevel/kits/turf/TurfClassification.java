// Stand-in for the map maker's geometry library (not available here), written from its callers.
package ai.garvevel.kits.turf;

import ai.garvevel.kits.geojson.Point;

import java.util.List;

public final class TurfClassification {
    private TurfClassification() {
    }

    /** The first of points closest to targetPoint. */
    public static Point nearestPoint(Point targetPoint, List<Point> points) {
        Point nearest = null;
        double minDist = Double.POSITIVE_INFINITY;
        for (Point point : points) {
            double dist = TurfMeasurement.distance(targetPoint, point);
            if (dist < minDist) {
                nearest = point;
                minDist = dist;
            }
        }
        return nearest;
    }
}
