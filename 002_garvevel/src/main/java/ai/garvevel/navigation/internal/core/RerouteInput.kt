/*
 * Carries everything one offline reroute computation receives. It holds the geometry metric and
 * session generation, the base route and its active leg index, and the current and last on-route
 * positions. It also holds the request options, guidance config, tuning, resolved call options and
 * whether to collect diagnostics.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.kits.directions.models.RouteRequestParams
import ai.garvevel.navigation.core.offline.GeometryMetric
import ai.garvevel.navigation.core.offline.NativeGuidanceConfig
import ai.garvevel.navigation.core.offline.OfflineRerouteTuning
import ai.garvevel.navigation.core.offline.ResolvedOfflineRerouteCallOptions
import ai.garvevel.navigation.core.offline.models.ShapePoint

internal data class RerouteInput(
    val geometryMetric: GeometryMetric,
    val sessionGeneration: Int,
    val baseRoute: DirectionsRoute,
    val activeLegIndex: Int,
    val currentPosition: ShapePoint,
    val lastOnRoutePosition: ShapePoint,
    val routeOptions: RouteRequestParams,
    val guidanceConfig: NativeGuidanceConfig,
    val tuning: OfflineRerouteTuning,
    val callOptions: ResolvedOfflineRerouteCallOptions,
    val collectDiagnostics: Boolean
) {
    /**
     * Replaces the generated data-class toString with the label Input and every field in
     * declaration order. Equals, hashCode and copy keep their generated forms.
     */
    override fun toString(): String =
        "Input(geometryMetric=$geometryMetric, sessionGeneration=$sessionGeneration, baseRoute=$baseRoute, " +
            "activeLegIndex=$activeLegIndex, currentPosition=$currentPosition, " +
            "lastOnRoutePosition=$lastOnRoutePosition, routeOptions=$routeOptions, " +
            "guidanceConfig=$guidanceConfig, tuning=$tuning, callOptions=$callOptions, " +
            "collectDiagnostics=$collectDiagnostics)"
}
