// Stand-in for the map maker's geometry library (not available here), written from its callers.
package ai.garvevel.kits.turf;

import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;

import java.util.List;

/** Great-circle measures on a sphere of radius TurfConversion.EARTH_RADIUS. */
public final class TurfMeasurement {
    private TurfMeasurement() {
    }

    /** Haversine distance in kilometers. */
    public static double distance(Point point1, Point point2) {
        return distance(point1, point2, "kilometers");
    }

    public static double distance(Point point1, Point point2, @TurfConstants.TurfUnitCriteria String units) {
        double dLat = Math.toRadians(point2.latitude() - point1.latitude());
        double dLon = Math.toRadians(point2.longitude() - point1.longitude());
        double lat1 = Math.toRadians(point1.latitude());
        double lat2 = Math.toRadians(point2.latitude());
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.pow(Math.sin(dLon / 2), 2) * Math.cos(lat1) * Math.cos(lat2);
        return 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h)) * TurfConversion.radiusIn(units);
    }

    /** Initial bearing from point1 to point2 in degrees, -180..180. */
    public static double bearing(Point point1, Point point2) {
        double lon1 = Math.toRadians(point1.longitude());
        double lon2 = Math.toRadians(point2.longitude());
        double lat1 = Math.toRadians(point1.latitude());
        double lat2 = Math.toRadians(point2.latitude());
        double a = Math.sin(lon2 - lon1) * Math.cos(lat2);
        double b = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1);
        return Math.toDegrees(Math.atan2(a, b));
    }

    public static Point destination(Point point, double distance, double bearing,
                                    @TurfConstants.TurfUnitCriteria String units) {
        double lon1 = Math.toRadians(point.longitude());
        double lat1 = Math.toRadians(point.latitude());
        double theta = Math.toRadians(bearing);
        double delta = distance / TurfConversion.radiusIn(units);
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(delta)
                + Math.cos(lat1) * Math.sin(delta) * Math.cos(theta));
        double lon2 = lon1 + Math.atan2(Math.sin(theta) * Math.sin(delta) * Math.cos(lat1),
                Math.cos(delta) - Math.sin(lat1) * Math.sin(lat2));
        return Point.fromLngLat(Math.toDegrees(lon2), Math.toDegrees(lat2));
    }

    /** The point distance along the line; the last vertex if the line is shorter. */
    public static Point along(LineString line, double distance, @TurfConstants.TurfUnitCriteria String units) {
        List<Point> coords = line.coordinates();
        double travelled = 0;
        for (int i = 0; i < coords.size(); i++) {
            if (distance >= travelled && i == coords.size() - 1) {
                break;
            } else if (travelled >= distance) {
                double overshot = distance - travelled;
                if (overshot == 0) {
                    return coords.get(i);
                }
                double direction = bearing(coords.get(i), coords.get(i - 1)) - 180;
                return destination(coords.get(i), overshot, direction, units);
            } else {
                travelled += distance(coords.get(i), coords.get(i + 1), units);
            }
        }
        return coords.get(coords.size() - 1);
    }

    public static double length(LineString line, @TurfConstants.TurfUnitCriteria String units) {
        List<Point> coords = line.coordinates();
        double total = 0;
        for (int i = 0; i < coords.size() - 1; i++) {
            total += distance(coords.get(i), coords.get(i + 1), units);
        }
        return total;
    }
}
