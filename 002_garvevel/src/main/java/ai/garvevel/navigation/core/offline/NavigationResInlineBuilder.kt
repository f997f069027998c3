/*
 * Fills in route, leg and step polylines that do not decode to plausible points, then wraps the
 * route as a one-route response with status Ok. build turns a DirectionsRoute into JSON and hands
 * it to enrichGeometry. enrichGeometry first repairs each leg's steps, then rebuilds an
 * implausible leg geometry from those steps, and finally rebuilds an implausible route geometry
 * from every leg's steps. All edits are made in place on the JSON objects.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.navigation.core.offline.guidance.LatLng
import org.json.JSONArray
import org.json.JSONObject

internal object NavigationResInlineBuilder {

    private fun enrichGeometry(route: JSONObject) {
        val legs = route.optJSONArray("legs") ?: return
        for (i in 0 until legs.length()) {
            val leg = legs.optJSONObject(i) ?: continue
            val steps = leg.optJSONArray("steps") ?: JSONArray()
            // Steps are repaired before the leg check so that a rebuilt leg polyline can include
            // the synthetic step points.
            normalizeStepGeometries(steps)
            if (!Polyline6Codec.decodesToPlausiblePoints(leg.optString("geometry", ""))) {
                val mergedSteps = leg.optJSONArray("steps") ?: JSONArray()
                val merged = mergeStepGeometries(mergedSteps)
                if (merged.isNotEmpty()) {
                    leg.put("geometry", merged)
                }
            }
        }

        // The route polyline is rebuilt from steps rather than from leg geometries, so a leg
        // rebuilt above only counts here through its steps.
        if (!Polyline6Codec.decodesToPlausiblePoints(route.optString("geometry", ""))) {
            val allSteps = JSONArray()
            for (i in 0 until legs.length()) {
                val leg = legs.optJSONObject(i) ?: continue
                val steps = leg.optJSONArray("steps") ?: continue
                for (j in 0 until steps.length()) {
                    // Each step is copied through its JSON text, so the merged list holds objects
                    // separate from those in the legs.
                    allSteps.put(JSONObject(steps.getJSONObject(j).toString()))
                }
            }
            val merged = mergeStepGeometries(allSteps)
            if (merged.isNotEmpty()) {
                route.put("geometry", merged)
            }
        }
    }

    private fun normalizeStepGeometries(steps: JSONArray) {
        for (i in 0 until steps.length()) {
            val rawStep = steps.optJSONObject(i) ?: continue
            if (Polyline6Codec.decodesToPlausiblePoints(rawStep.optString("geometry"))) {
                continue
            }

            val maneuver = rawStep.optJSONObject("maneuver") ?: JSONObject()
            val maneuverType = maneuver.optString("maneuver_type")
            if (maneuverType.equals("arrive", ignoreCase = true)) {
                // Arrival steps drop their invalid geometry instead of getting a synthetic one.
                rawStep.remove("geometry")
                continue
            }

            val coord = maneuver.optJSONObject("coordinate") ?: continue

            val lat = coord.optDouble("latitude", Double.NaN)
            val lon = coord.optDouble("longitude", Double.NaN)
            // Missing coordinates default to NaN, and a step whose coordinate fails this check
            // keeps its original geometry.
            if (!LatLngValidation.isPlausible(lat, lon)) continue
            val point = LatLng(lat, lon)
            // Encoding the same point twice gives a zero-length two-point line at the maneuver
            // position.
            rawStep.put("geometry", Polyline6Codec.encode(listOf(point, point)))
        }
    }

    private fun mergeStepGeometries(steps: JSONArray): String {
        val points = mutableListOf<LatLng>()
        for (i in 0 until steps.length()) {
            val geom = steps.optJSONObject(i)?.optString("geometry", "")?.trim().orEmpty()
            val decoded = Polyline6Codec.decodePlausiblePoints(geom)
            if (decoded.isEmpty()) continue
            if (points.isEmpty()) {
                points.addAll(decoded)
            } else if (points.last() == decoded.first()) {
                points.addAll(decoded.drop(1))
            } else {
                points.addAll(decoded)
            }
        }
        // Fewer than two points yields an empty string, which the callers treat as nothing to
        // replace.
        return if (points.size >= 2) Polyline6Codec.encode(points) else ""
    }

    fun build(baseRoute: DirectionsRoute): String {
        val routeObj = JSONObject(baseRoute.toJson())
        enrichGeometry(routeObj)
        return JSONObject()
            .put("status", "Ok")
            .put("routes", JSONArray().put(routeObj))
            .toString()
    }
}
