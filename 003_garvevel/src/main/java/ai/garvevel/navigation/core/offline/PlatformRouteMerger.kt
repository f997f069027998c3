/*
 * Merges a base route with a parsed reroute response by delegating to PlatformLegMergeEngine. Each
 * merged route goes through RerouteShapeValidator before it is wrapped in Result.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.DirectionsRoute

internal object PlatformRouteMerger {

    data class Result(val route: DirectionsRoute)

    fun merge(baseRoute: DirectionsRoute, preparedContext: PreparedRerouteContext, parsed: ParsedRerouteResponse): Result {
        /**
         * Because of also, the validator's return value is discarded, so Result always holds the
         * engine's merged route.
         */
        return Result(PlatformLegMergeEngine.merge(baseRoute, parsed, preparedContext).also { RerouteShapeValidator.validateMergedDirectionsRoute(it) })
    }

    fun mergeFallback(baseRoute: DirectionsRoute, fallbackContext: PreparedLegEndFallbackContext, parsed: ParsedRerouteResponse): Result {
        return Result(PlatformLegMergeEngine.mergeFallback(baseRoute, parsed, fallbackContext).also { RerouteShapeValidator.validateMergedDirectionsRoute(it) })
    }
}
