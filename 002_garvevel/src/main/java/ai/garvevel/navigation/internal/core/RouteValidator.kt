/*
 * Checks route data before it is used and throws on the first problem it finds.
 * validateNavigationResponse walks the raw response JSON, while validateMergedRoute checks a
 * DirectionsRoute that is already built. Structural gaps throw IllegalStateException, but failed
 * require checks on geometry throw IllegalArgumentException, so callers must handle both.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.kits.directions.models.DirectionsRoute

import java.util.Locale

import org.json.JSONObject

internal object RouteValidator {
    // Validates the routes, legs, steps and geometries of a NavigationRes JSON response.
    fun validateNavigationResponse(navigationResJson: String) {
        // Any parse failure surfaces as IllegalStateException in place of the JSON error.
        val root = runCatching { JSONObject(navigationResJson) }.getOrElse {
            throw IllegalStateException("NavigationRes response JSON invalid")
        }
        val routes = root.optJSONArray("routes") ?: throw IllegalStateException(
            "NavigationRes response missing routes"
        )
        if (routes.length() == 0) {
            throw IllegalStateException("NavigationRes response has empty routes")
        }

        // Only the first route is checked, and later routes pass through unexamined.
        val route = routes.getJSONObject(0)
        val geometry = route.optString("geometry", "").trim()
        require(geometry.isNotBlank() && PolylineCodec.isDecodable(geometry)) {
            "NavigationRes response route geometry invalid or missing"
        }
        val legs = route.optJSONArray("legs") ?: throw IllegalStateException(
            "NavigationRes response missing legs"
        )
        if (legs.length() == 0) {
            throw IllegalStateException("NavigationRes response has empty legs")
        }
        for (legIndex in 0 until legs.length()) {
            // A leg entry that is not a JSON object is skipped rather than rejected.
            val leg = legs.optJSONObject(legIndex) ?: continue
            val steps = leg.optJSONArray("steps") ?: throw IllegalStateException(
                "NavigationRes response missing steps for leg $legIndex"
            )
            if (steps.length() == 0) {
                throw IllegalStateException("NavigationRes response has empty steps for leg $legIndex")
            }
            for (stepIndex in 0 until steps.length()) {
                // A step entry that is not a JSON object is skipped in the same way.
                val step = steps.optJSONObject(stepIndex) ?: continue
                val stepGeometry = step.optString("geometry", "").trim()
                // A missing maneuver or maneuver_type gives an empty string, so that step is not
                // treated as arrive.
                val maneuverType = step.optJSONObject("maneuver")
                    ?.optString("maneuver_type", "")
                    ?.lowercase(Locale.ROOT)
                    .orEmpty()
                val isArrive = maneuverType == "arrive"
                // Only an arrive step may come without geometry.
                if (stepGeometry.isBlank()) {
                    require(isArrive) {
                        "NavigationRes response leg $legIndex step $stepIndex missing geometry"
                    }
                } else {
                    require(PolylineCodec.isDecodable(stepGeometry)) {
                        "NavigationRes response leg $legIndex step $stepIndex geometry invalid"
                    }
                }
            }
        }
    }
    /**
     * Legs are checked before the route geometry, so a bad leg is reported first, and null legs or
     * steps count as empty.
     */
    fun validateMergedRoute(route: DirectionsRoute) {
        val legs = route.legs().orEmpty()
        require(legs.isNotEmpty()) { "merged route has empty legs" }
        legs.forEachIndexed { index, leg ->
            val steps = leg.steps().orEmpty()
            require(steps.isNotEmpty()) { "merged route leg $index has empty steps" }
            // Each leg needs at least one step with decodable geometry.
            val legGeometryReady = steps.any { step ->
                val geometry = step.geometry()?.trim().orEmpty()
                geometry.isNotBlank() && PolylineCodec.isDecodable(geometry)
            }
            require(legGeometryReady) { "merged route missing decodable geometry for leg $index" }
        }
        val routeGeometry = route.geometry()?.trim().orEmpty()
        require(routeGeometry.isNotBlank() && PolylineCodec.isDecodable(routeGeometry)) {
            "merged route geometry invalid or missing"
        }
    }

}
