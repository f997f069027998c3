/*
 * Immutable bundle of route request parameters with the remaining distance, an optional distance
 * limit and the remaining waypoint count.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.kits.directions.models.RouteRequestParams

internal data class FullRemainingRouteContext(
    val routeParams: RouteRequestParams,
    val remainingDistanceM: Double,
    val remainingDistanceLimitM: Double?,
    val remainingWaypointCount: Int
)
