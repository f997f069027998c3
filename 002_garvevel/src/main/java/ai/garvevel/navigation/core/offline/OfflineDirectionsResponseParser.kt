package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.kits.directions.models.RouteRequestParams
import ai.garvevel.navigation.core.routefetcher.NavigationResponseProcessor

/**
 * Parses local offline navigation JSON into [DirectionsRoute].
 */
internal object OfflineDirectionsResponseParser {

    /**
     * @param navigationResJson Full navigation response JSON.
     * @param requestParams Original routing request.
     */
    fun parse(
        navigationResJson: String,
        requestParams: RouteRequestParams?,
        isFromReroute: Boolean
    ): DirectionsRoute {
        // Parsing, and any failure it raises, is left entirely to NavigationResponseProcessor.
        // isFromReroute and requestParams pass through unchanged.
        return NavigationResponseProcessor.parseNavigationResJson(
            navigationResJson,
            requestParams,
            isFromReroute
        )
    }
}
