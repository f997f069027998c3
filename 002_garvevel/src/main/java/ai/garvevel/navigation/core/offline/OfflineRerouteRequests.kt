/*
 * Builds a fallback reroute request that starts at the vehicle's current position and visits every
 * stop of a frozen route not yet reached, and checks the route returned for it.
 * buildRemainingRouteRequest returns a FullRemainingRouteContext holding the request, the original
 * remaining distance and the number of remaining stops. validateReplacementRoute needs that same
 * context, so it must be called with the result of the first call. Both methods report bad input
 * by throwing: mostly IllegalArgumentException from require, or NavigationException.InvalidRequest
 * when the frozen route lacks options, origin or destination.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.kits.directions.models.RouteRequestParams
import ai.garvevel.kits.directions.models.RoutingBearing
import ai.garvevel.kits.directions.models.RouteRequestParamsBuilderImpl
import ai.garvevel.kits.geojson.Point
import ai.garvevel.navigation.core.offline.models.ShapePoint
import ai.garvevel.navigation.internal.core.FullRemainingRouteContext
import ai.garvevel.navigation.internal.core.RouteRequestBuilder

object OfflineRerouteRequests {

    fun buildRemainingRouteRequest(
        baseRoute: DirectionsRoute,
        resolved: RouteRequestParams,
        currentPosition: ShapePoint,
        activeLegIndex: Int,
        options: ResolvedOfflineRerouteCallOptions,
    ): FullRemainingRouteContext {
        require(options.allowFullRemainingRouteFallback) { "full remaining-route fallback disabled" }
        val legs = baseRoute.legs().orEmpty()
        require(activeLegIndex in legs.indices) { "active leg index outside frozen route" }
        val routeOptions = baseRoute.routeOptions() ?: throw NavigationException.InvalidRequest("baseRoute.routeOptions is required")
        val origin = routeOptions.origin() ?: throw NavigationException.InvalidRequest("frozen route origin is required")
        val destination = routeOptions.destination() ?: throw NavigationException.InvalidRequest("frozen route destination is required")
        val businessCoordinates = RouteRequestBuilder.buildCoordinates(
            origin,
            destination,
            routeOptions.waypoints(),
        )
        // A frozen route with 3 legs must yield 4 stops: the origin, 2 waypoints and the
        // destination.
        require(businessCoordinates.size == legs.size + 1) {
            "frozen business stop count must equal leg count plus one"
        }
        // The stops left are the end of the active leg and every stop after it. With 4 stops and
        // activeLegIndex 1, the first 2 are dropped and stops 2 and 3 remain, which is one per leg
        // still to drive.
        val originalRemainingCoordinates = businessCoordinates.drop(activeLegIndex + 1)
        require(originalRemainingCoordinates.isNotEmpty()) { "full remaining route has no destination" }
        // The whole active leg is counted, not just the part still ahead. Legs of 1000, 2500 and
        // 800 m with activeLegIndex 1 give 3300 m.
        val distance = legs.drop(activeLegIndex)
            .fold(0.0) { sum, leg -> sum + leg.rawDistance().value }
        require(distance.isFinite()) { "full remaining-route distance is invalid" }
        val maximum = options.fullRemainingRouteFallbackMaxDistanceM
        // A null maximum means no distance cap.
        require(maximum == null || distance <= maximum) {
            "full remaining-route distance ${distance}m exceeds ${maximum}m"
        }
        val emergencyStart = Point.fromLngLat(
            currentPosition.longitude,
            currentPosition.latitude,
        )
        val replacementCoordinates = listOf(emergencyStart) + originalRemainingCoordinates
        // Heading normalized to 0..359 for the start; remaining stops accept any bearing
        val startBearings = currentPosition.heading
            ?.toDouble()
            ?.takeIf { it.isFinite() }
            ?.let { heading ->
                listOf(
                    RoutingBearing(
                        (heading.toInt() % 360 + 360) % 360,
                        60,
                    ),
                ) + List(originalRemainingCoordinates.size) {
                    RoutingBearing(0, 180)
                }
            }
        // Approaches are kept only when there is one per original stop. The origin's approach, or
        // "" if it is null, goes to the emergency start, and the same drop as above aligns the
        // rest with the remaining stops. In any other case approaches become null.
        val replacementApproaches = routeOptions.approaches()
            .orEmpty()
            .takeIf { it.size == businessCoordinates.size }
            ?.let { listOf(it.firstOrNull().orEmpty()) + it.drop(activeLegIndex + 1) }
        // The cast throws ClassCastException if toBuilder returns a different builder type.
        val builder = resolved.toBuilder() as RouteRequestParamsBuilderImpl
        builder.origin = emergencyStart
        builder.destination = originalRemainingCoordinates.last()
        builder.coordinates = replacementCoordinates
        builder.bearings = startBearings
        builder.approaches = replacementApproaches
        // These fields are overridden whatever values resolved carried.
        builder.interfaces = emptyList()
        builder.continueStraight = false
        builder.enableRefresh = 0
        // The !! throws NullPointerException if build returns null.
        val requestParams = builder.build()!!
        return FullRemainingRouteContext(
            requestParams = requestParams,
            originalRemainingDistanceMeters = distance,
            maximumRemainingDistanceMeters = maximum,
            remainingWaypointCount = originalRemainingCoordinates.size,
        )
    }

    /**
     * Returns the same route object, unchanged, when every check passes.
     */
    fun validateReplacementRoute(
        route: DirectionsRoute,
        context: FullRemainingRouteContext,
    ): DirectionsRoute {
        val legs = route.legs().orEmpty()
        // A replacement route must have one leg per remaining stop. For the 4-stop example above
        // with activeLegIndex 1, that is 2 legs.
        require(legs.size == context.remainingWaypointCount) {
            "full replacement leg count does not match remaining business waypoints"
        }
        // A leg with no steps has a null maneuver type. equals with ignoreCase then returns false,
        // so such a leg fails the check.
        legs.forEach { leg ->
            require(leg.steps().orEmpty().lastOrNull()?.maneuver()?.type().equals("arrive", true)) {
                "full replacement legs must end in arrive"
            }
        }
        // Both a null geometry and a blank geometry are rejected.
        require(!route.geometry().isNullOrBlank()) { "full replacement route geometry is required" }
        return route
    }
}
