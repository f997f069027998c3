package ai.garvevel.navigation.core.fasterroute;

import ai.garvevel.kits.directions.models.DirectionsRoute;

/**
 * Called when a route faster than the current one has been found.
 */
public interface FasterRouteListener {
    void fasterRouteFound(DirectionsRoute directionsRoute);
}
