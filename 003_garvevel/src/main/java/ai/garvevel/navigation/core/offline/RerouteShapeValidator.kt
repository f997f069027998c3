/*
 * Checks the shape of route data before the reroute uses it: raw NavigationRes JSON, the active
 * leg of a base DirectionsRoute, and a merged route. Each check returns normally on success and
 * throws otherwise, with IllegalStateException for missing raw-JSON structure and
 * IllegalArgumentException for bad geometry or an index out of range.
 * Polyline6Codec.decodesToPlausiblePoints decides whether a geometry string is decodable.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.DirectionsRoute
import org.json.JSONObject

object RerouteShapeValidator {

    fun validateNavigationResResponse(navigationResJson: String) {
        val root = runCatching { JSONObject(navigationResJson) }.getOrNull()
            ?: throw IllegalStateException("NavigationRes response JSON invalid")
        val routes = root.optJSONArray("routes") ?: throw IllegalStateException("NavigationRes response missing routes")
        if (routes.length() == 0) {
            throw IllegalStateException("NavigationRes response has empty routes")
        }
        // Only the first route is checked.
        val route = routes.getJSONObject(0)
        val geometry = route.optString("geometry", "").trim()
        if (geometry.isBlank() || !Polyline6Codec.decodesToPlausiblePoints(geometry)) {
            throw IllegalArgumentException("NavigationRes response route geometry invalid or missing")
        }
        val legs = route.optJSONArray("legs") ?: throw IllegalStateException("NavigationRes response missing legs")
        if (legs.length() == 0) {
            throw IllegalStateException("NavigationRes response has empty legs")
        }
        for (legIndex in 0 until legs.length()) {
            // Leg entries that are not objects are skipped rather than rejected, and non-object
            // steps are skipped the same way below.
            val leg = legs.optJSONObject(legIndex) ?: continue
            val steps = leg.optJSONArray("steps")
                ?: throw IllegalStateException("NavigationRes response missing steps for leg $legIndex")
            if (steps.length() == 0) {
                throw IllegalStateException("NavigationRes response has empty steps for leg $legIndex")
            }
            for (stepIndex in 0 until steps.length()) {
                val step = steps.optJSONObject(stepIndex) ?: continue
                val stepGeometry = step.optString("geometry", "").trim()
                val maneuverType = step.optJSONObject("maneuver")
                    ?.optString("maneuver_type", "")
                    ?.lowercase()
                    ?: ""
                val arriveOnly = maneuverType == "arrive"
                // Blank geometry is tolerated only for arrive steps; for example, a final step
                // with maneuver_type "Arrive" and empty geometry passes, while a "turn" step with
                // empty geometry throws.
                if (stepGeometry.isBlank()) {
                    if (!arriveOnly) {
                        throw IllegalArgumentException("NavigationRes response leg $legIndex step $stepIndex missing geometry")
                    }
                } else if (!Polyline6Codec.decodesToPlausiblePoints(stepGeometry)) {
                    throw IllegalArgumentException("NavigationRes response leg $legIndex step $stepIndex geometry invalid")
                }
            }
        }
    }

    fun validateDirectionsRoute(baseRoute: DirectionsRoute, activeLegIndex: Int) {
        val legs = baseRoute.legs().orEmpty()
        // With two legs only 0 and 1 are accepted, and an empty legs list rejects every index.
        if (activeLegIndex !in legs.indices) {
            throw IllegalArgumentException("activeLegIndex out of range")
        }
        // The built index is discarded, so only an exception thrown while building it signals
        // failure.
        ActiveLegGeometryIndex.fromRouteLeg(legs[activeLegIndex])
    }

    fun validateMergedDirectionsRoute(route: DirectionsRoute) {
        val legs = route.legs().orEmpty()
        if (legs.isEmpty()) {
            throw IllegalArgumentException("merged route has empty legs")
        }
        for (i in legs.indices) {
            val steps = legs[i].steps().orEmpty()
            if (steps.isEmpty()) {
                throw IllegalArgumentException("merged route leg $i has empty steps")
            }
            // Each leg needs at least one step with decodable geometry, not every step, which is
            // looser than the raw-JSON check.
            val legGeometryReady = steps.any { step ->
                val g = step.geometry()?.trim().orEmpty()
                g.isNotBlank() && Polyline6Codec.decodesToPlausiblePoints(g)
            }
            if (!legGeometryReady) {
                throw IllegalArgumentException("merged route missing decodable geometry for leg $i")
            }
        }
        // The whole-route geometry is checked last, so leg problems are reported first.
        val routeGeometry = route.geometry()?.trim().orEmpty()
        if (routeGeometry.isBlank() || !Polyline6Codec.decodesToPlausiblePoints(routeGeometry)) {
            throw IllegalArgumentException("merged route geometry invalid or missing")
        }
    }
}
