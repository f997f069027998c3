/*
 * Checks that a leg-end fallback is enabled and that the great-circle distance from the current
 * position to the leg end is finite and within the configured maximum. Failure surfaces as
 * IllegalArgumentException from require. A normal return is the only signal of permission.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.GeometryMetric
import ai.garvevel.navigation.core.offline.LegEndRouteContext
import ai.garvevel.navigation.core.offline.ResolvedOfflineRerouteCallOptions
import ai.garvevel.navigation.core.offline.models.ShapePoint

/**
 * Guard controlling when the leg-end (fallback) candidate is allowed.
 * Throws if leg-end fallback is disabled or the leg end is not within
 * the allowed finite distance of the current position.
 */
object LegEndFallbackGuard {
    fun enforceLegEndFallbackDistance(
        currentPosition: ShapePoint,
        legEndContext: LegEndRouteContext,
        options: ResolvedOfflineRerouteCallOptions,
        metric: GeometryMetric,
    ) {
        // This check runs first, so a disabled fallback fails before any distance is computed.
        require(options.allowLegEndFallback) { "leg-end fallback disabled" }
        // The metric is passed straight to the haversine call. Its result is compared directly
        // with a limit named in metres.
        val distance = GeodesicShapeUtils.haversineDistance(
            LatLng2(currentPosition.lat, currentPosition.lon),
            LatLng2(legEndContext.legEnd.latitude, legEndContext.legEnd.longitude),
            metric,
        )
        // NaN and infinite distances fail this check. For example, 250.0 against a limit of 200.0
        // fails with "leg-end fallback distance 250.0m exceeds 200.0m", formatted in the default
        // locale.
        require(distance.isFinite() && distance <= options.legEndFallbackMaxDistanceM) {
            "leg-end fallback distance ${"%.1f".format(distance)}m exceeds ${"%.1f".format(options.legEndFallbackMaxDistanceM)}m"
        }
    }
}
