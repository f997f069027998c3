package ai.garvevel.navigation.core.navigation.camera;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.internal.core.RouteInformationValue;

import android.location.Location;

/**
 * What a camera engine positions the camera from: the route, the latest location and the
 * progress; any of them may be null.
 */
public abstract class RouteInformation {

    public static RouteInformation create(DirectionsRoute route, Location location, NavProgress routeProgress) {
        return new RouteInformationValue(route, location, routeProgress);
    }

    public abstract DirectionsRoute route();

    public abstract Location location();

    public abstract NavProgress routeProgress();
}
