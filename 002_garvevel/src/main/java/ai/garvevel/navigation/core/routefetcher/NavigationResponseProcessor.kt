/*
 * Turns a directions response into its routes by passing it through a RequestParamsWrapper set
 * with the reroute flag and roundabout calibration off. The JSON parser reuses that path and keeps
 * only the first route.
 */
package ai.garvevel.navigation.core.routefetcher

import ai.garvevel.kits.directions.models.DirectionsResponse
import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.kits.directions.models.RouteRequestParams
import kotlin.jvm.JvmStatic

internal object NavigationResponseProcessor {

    @JvmStatic
    fun wrapNavigationResponse(response: DirectionsResponse, requestParams: RouteRequestParams?, isFromReroute: Boolean) : List<DirectionsRoute>{
        val requestParamsWrapper = RequestParamsWrapper().apply {
            setFromReroute(isFromReroute)
            setEnableRoundaboutCalibration(false)
        }
        val wrappedResponse = requestParamsWrapper.wrapRequestParams(response, requestParams )
        // A null wrapped response or routes list gives an empty list, and null entries are
        // dropped.
        return wrappedResponse?.routes()?.filterNotNull() ?: emptyList()
    }

    @JvmStatic
    fun parseNavigationResJson(navigationResJson: String, requestParams: RouteRequestParams?, isFromReroute: Boolean) : DirectionsRoute {
        // The non-null assertion throws if fromJson returns null.
        val response = DirectionsResponse.fromJson(navigationResJson)!!
        val routes = wrapNavigationResponse(response, requestParams, isFromReroute)
        if (routes.isNotEmpty()){
            return routes.first()
        }
        // Reached when wrapping left no non-null routes.
        throw IllegalArgumentException("Bamboo navigation response has no routes")
    }
}
