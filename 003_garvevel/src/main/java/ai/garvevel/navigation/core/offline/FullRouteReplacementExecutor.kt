/*
 * Rebuilds the whole remaining route as a fallback reroute. It resolves the remaining waypoints
 * and builds a route payload that includes the guidance config. That payload then passes through
 * the caller's native router, normalizer and bamboo processor, in that order, before being parsed
 * into a DirectionsRoute. Each stage is checked by a validator, and the deadline is checked
 * between stages, so any thrown failure aborts the whole replacement. The result keeps the
 * intermediate JSON strings alongside the parsed route.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.kits.directions.models.RouteRequestParams
import ai.garvevel.navigation.core.offline.bamboo.BambooGuidanceConfig
import org.json.JSONObject

object FullRouteReplacementExecutor {
    data class Result(
        val route: DirectionsRoute,
        val requestPayload: String,
        val nativeRouteJson: String,
        val bambooJson: String,
        val expectedLegCount: Int,
        val waypointSource: String
    )

    fun execute(
        params: RouteRequestParams,
        baseRouteParams: RouteRequestParams?,
        baseLegCount: Int,
        activeLegIndex: Int,
        deadline: RerouteDeadline,
        guidanceConfig: BambooGuidanceConfig,
        requestNativeRoute: (String) -> String,
        normalizeNativeRoute: (String) -> String,
        processBamboo: (String) -> String
    ): Result {
        /**
         * Checked before any work, so an already expired deadline fails under a stage label.
         */
        deadline.requireRemaining("full_route_prepare")
        val resolved = RemainingWaypointResolver.resolve(
            params,
            baseRouteParams,
            baseLegCount,
            activeLegIndex
        )
        val payload = ValhallaRoutePayloadMapper.buildRoutePayload(resolved.params)
            .let(::JSONObject)
            .put("guidance_config", guidanceConfig.toJson())
            .toString()
        /**
         * The payload is parsed again to count the stops actually sent; N legs need N+1 stops, so
         * 2 remaining legs require 3 locations.
         */
        val locationCount = JSONObject(payload).getJSONArray("locations").length()
        require(locationCount == resolved.expectedLegCount + 1) {
            "full-route fallback payload has $locationCount stops; expected ${resolved.expectedLegCount + 1}"
        }

        val nativeRoute = normalizeNativeRoute(requestNativeRoute(payload))
        /**
         * The deadline is checked only after the native call returns, so the request itself is not
         * cut short.
         */
        deadline.requireRemaining("full_route_native")
        OsrmRouteParityValidator.validate(nativeRoute, locationCount)
        val bambooRoute = processBamboo(nativeRoute)
        deadline.requireRemaining("full_route_bamboo")
        RerouteShapeValidator.validateNavigationResResponse(bambooRoute)
        val route = OfflineDirectionsResponseParser.parse(
            bambooRoute,
            resolved.params,
            true
        )
        /**
         * A final check confirms that the parsed route has exactly the leg count the resolver
         * expected.
         */
        RouteAssemblyValidator.validate(route, resolved.expectedLegCount)
        return Result(
            route = route,
            requestPayload = payload,
            nativeRouteJson = nativeRoute,
            bambooJson = bambooRoute,
            expectedLegCount = resolved.expectedLegCount,
            waypointSource = resolved.source
        )
    }
}
