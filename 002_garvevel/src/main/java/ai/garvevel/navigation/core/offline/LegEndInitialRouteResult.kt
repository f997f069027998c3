/*
 * Bundles a request payload, its navigation response and the resulting route.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.DirectionsRoute

data class LegEndInitialRouteResult(
    val requestPayload: String,
    val navigationResponse: String,
    val route: DirectionsRoute
)
