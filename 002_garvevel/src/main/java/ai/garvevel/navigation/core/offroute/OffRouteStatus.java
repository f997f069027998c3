/*
 * Lists the outcomes of off-route detection: on track, or off route generally, beyond the maximum
 * radius, or by intermediate location or bearing.
 */
package ai.garvevel.navigation.core.offroute;

/**
 * Status indicating whether, and how, the user has been detected as off route.
 *
 */
public enum OffRouteStatus {
    OFF_ROUTE, // The user is off the route.
    OFF_ROUTE_OUT_OF_MAX_RADIUS, // The user is off the route because the distance to the route is greater than the threshold.
    OFF_ROUTE_INTERMEDIATE_LOCATION,
    OFF_ROUTE_INTERMEDIATE_BEARING,
    ON_TRACK // The user is on the route.
}
