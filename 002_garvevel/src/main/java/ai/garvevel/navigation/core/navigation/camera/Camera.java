package ai.garvevel.navigation.core.navigation.camera;

import ai.garvevel.kits.geojson.Point;

/**
 * Camera engine: decides where the navigation camera looks, how far it tilts and how close it
 * zooms for the given route information.
 */
public abstract class Camera {

    public abstract Point target(RouteInformation routeInformation);

    public abstract double tilt(RouteInformation routeInformation);

    public abstract double zoom(RouteInformation routeInformation);
}
