package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.DirectionsRoute

/**
 * Result returned when an offline reroute completes successfully.
 */
data class RerouteResult(
    val valhallaRouteJson: String,
    val bambooNavJson: String,
    val directionsRoute: DirectionsRoute
)
