/*
 * Builds a route that starts with one freshly computed native leg and continues with selected legs
 * copied from a frozen base route. The base route's builder supplies every field that is not
 * overwritten. Legs, totals, weight, geometry and options are recomputed from the merged legs. All
 * validation runs first, so a malformed native leg or an out-of-range index throws before anything
 * is built.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.kits.directions.models.DirectionsRouteBuilder
import ai.garvevel.kits.directions.models.LegStep
import ai.garvevel.kits.directions.models.RouteRequestParams
import ai.garvevel.navigation.internal.core.LatLng2
import ai.garvevel.navigation.internal.core.PolylineCodec

internal object LegEndRouteMerger {

    fun buildLegEndRoute(
        nativeRoute: DirectionsRoute,
        baseRoute: DirectionsRoute,
        context: LegEndRouteContext,
        finalRouteOptions: RouteRequestParams
    ): DirectionsRoute {
        val nativeLegs = nativeRoute.legs().orEmpty()
        // Zero legs and more than one leg both fail here, and the details carry the count, e.g.
        // native_leg_count=2.
        val nativeLeg = nativeLegs.singleOrNull()
            ?: throw NavigationException.ExecutionFailed(
                "Offline leg-end initial route must contain exactly one leg",
                "native_leg_count=${nativeLegs.size}"
            )
        requireArriveStep(nativeLeg.steps()?.lastOrNull())

        val baseLegs = baseRoute.legs().orEmpty()
        require(context.activeLegIndex in baseLegs.indices) { "active leg index is outside frozen route" }
        // Each index must fall inside the base route's legs. Legs are kept in the listed order,
        // and a repeated index copies that leg twice.
        val retained = context.passthroughLegIndices.map { index ->
            require(index in baseLegs.indices) { "passthrough leg index is outside frozen route" }
            baseLegs[index]
        }
        val mergedLegs = listOf(nativeLeg) + retained
        val mergedSteps = mutableListOf<LegStep>()
        mergedLegs.forEach { leg -> mergedSteps += leg.steps().orEmpty() }
        // Example: step weights 3.0 and 4.5 give 7.5, while 3.0 and null give a null route weight.
        val weights = mergedSteps.map(LegStep::weight)
        // The merged weight is only known when every step carries one.
        val mergedWeight = if (weights.any { it == null }) null else weights.filterNotNull().sum()

        return (baseRoute.toBuilder() as DirectionsRouteBuilder).apply {
            legs(mergedLegs)
            distance(mergedLegs.sumOf { it.rawDistance().value })
            duration(mergedLegs.sumOf { it.rawDuration().value })
            weight(mergedWeight)
            // Steps without geometry are dropped, and the rest are decoded in leg and step order.
            val geometry = mergedLegs.flatMap { leg ->
                leg.steps().orEmpty().mapNotNull { step -> step.geometry() }
            }
            val points = mutableListOf<LatLng2>()
            geometry.forEach { encoded ->
                val decoded = PolylineCodec.decode(encoded)
                if (decoded.isNotEmpty()) {
                    // Skip the first point when it repeats the end of the previous step.
                    val start = if (points.lastOrNull() == decoded.first()) 1 else 0
                    points.addAll(decoded.drop(start))
                }
            }
            // When fewer than two points are collected, the route gets no geometry instead of a
            // one-point line.
            val mergedGeometry = if (points.size >= 2) PolylineCodec.encode(points) else null
            geometry(mergedGeometry)
            routeOptions(finalRouteOptions)
            // Request id and voice language are cleared rather than inherited from baseRoute.
            requestUuid(null)
            voiceLanguage(null)
        }.build()
    }

    private fun requireArriveStep(step: LegStep?) {
        // A missing step, maneuver or type fails the check just like a non-arrive type, and
        // "ARRIVE" passes because case is ignored.
        require(step?.maneuver()?.type()?.equals("arrive", ignoreCase = true) == true) {
            "native leg must end with an arrive step"
        }
    }
}
