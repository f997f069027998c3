/*
 * Extracts the route list from a directions response by passing it through RequestParamsWrapper
 * with roundabout calibration turned off. It returns an empty list when wrapping yields null, and
 * it drops null routes.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.kits.directions.models.DirectionsResponse
import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.kits.directions.models.RouteRequestParams
import ai.garvevel.navigation.core.routefetcher.RequestParamsWrapper

object RouteListExtractor {
    fun extractRoutes(
        response: DirectionsResponse,
        params: RouteRequestParams?,
        fromReroute: Boolean
    ): List<DirectionsRoute> {
        val parsedResponse = RequestParamsWrapper().apply {
            this.fromReroute = fromReroute
            this.enableRoundaboutCalibration = false
        }.wrapRequestParams(response, params)
        return parsedResponse?.routes()?.filterNotNull().orEmpty()
    }
}
