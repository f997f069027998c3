package ai.garvevel.navigation.core.navigation.camera;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;

import android.location.Location;

import java.util.List;

/**
 * The default camera engine: it looks at the latest location, or at the start of the route when
 * there is no location yet, with a fixed tilt and zoom.
 */
public class SimpleCamera extends Camera {

    private static final double DEFAULT_TILT = 50.0;
    private static final double DEFAULT_ZOOM = 15.0;

    @Override
    public Point target(RouteInformation routeInformation) {
        Location location = routeInformation.location();
        if (location != null) {
            return Point.fromLngLat(location.getLongitude(), location.getLatitude());
        }
        DirectionsRoute route = routeInformation.route();
        if (route != null && route.geometry() != null) {
            List<Point> points = LineString.fromPolyline(route.geometry(), route.precision()).coordinates();
            if (!points.isEmpty()) {
                return points.get(0);
            }
        }
        return null;
    }

    @Override
    public double tilt(RouteInformation routeInformation) {
        return DEFAULT_TILT;
    }

    @Override
    public double zoom(RouteInformation routeInformation) {
        return DEFAULT_ZOOM;
    }
}
