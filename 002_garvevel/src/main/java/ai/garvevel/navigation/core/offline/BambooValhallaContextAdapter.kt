/*
 * Turns a Bamboo route response into a one-leg Valhalla-style trip JSON string.
 * synthesizeFromBamboo reads routes[0] and its first leg, and decodes the geometry to get the
 * endpoints and the point count. It then builds one maneuver per step, with shape indices advanced
 * by a running cursor, and wraps the locations, summary and the unchanged encoded shape in a trip
 * object.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.guidance.GuidanceSessionManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Converts a Bamboo navigation response into a minimal Valhalla-style trip JSON.
 *
 * - route geometry is preserved directly from Bamboo
 * - step order and instructions are preserved directly from Bamboo
 * - route summary is projected from top-level Bamboo distance/duration when present,
 *   otherwise from the first leg
 */
object BambooValhallaContextAdapter {

    fun synthesizeFromBamboo(bambooNavJson: String): String {
        val route = JSONObject(bambooNavJson)
            .optJSONArray("routes")
            ?.optJSONObject(0)
            ?: throw IllegalArgumentException("Bamboo JSON missing routes[0]")

        val legs = route.optJSONArray("legs") ?: JSONArray()
        val leg = legs.optJSONObject(0) ?: JSONObject()
        val geometry = route.optString("geometry", "")
            .ifBlank { leg.optString("geometry", "") }
        if (geometry.isBlank()) {
            throw IllegalArgumentException("Bamboo JSON missing route geometry")
        }

        val decoded = GuidanceSessionManager.decodePolyline(geometry)
        if (decoded.size < 2) {
            throw IllegalArgumentException("Bamboo geometry must decode to at least 2 points")
        }

        // A positive top-level distance is used first, otherwise the first leg's distance.value;
        // both are in meters and are divided by 1000, so 2500 becomes 2.5 km.
        val lengthKm = route.optDouble("distance", 0.0).takeIf { it > 0 }
            ?.div(1000.0)
            ?: leg.optJSONObject("distance")?.optDouble("value", 0.0)
                ?.div(1000.0)
            ?: 0.0
        // Duration stays in seconds and follows the same fallback order.
        val timeSec = route.optDouble("duration", 0.0).takeIf { it > 0 }
            ?: leg.optJSONObject("duration")?.optDouble("value", 0.0)
            ?: 0.0

        // Only the first and last decoded points become break locations.
        val locations = JSONArray().apply {
            put(locationObj(decoded.first().lat, decoded.first().lng, "break"))
            put(locationObj(decoded.last().lat, decoded.last().lng, "break"))
        }
        val maneuvers = JSONArray()
        // Index into the decoded route shape where the next maneuver begins.
        var shapeCursor = 0
        leg.optJSONArray("steps")?.let { steps ->
            for (i in 0 until steps.length()) {
                // A non-object entry is skipped without moving the cursor.
                val step = steps.optJSONObject(i) ?: continue
                val maneuver = step.optJSONObject("maneuver") ?: JSONObject()
                val instruction = maneuver.optString("instruction", "Continue")
                val stepLength = step.optJSONObject("distance")?.optDouble("value", 0.0) ?: 0.0
                val stepDuration = step.optJSONObject("duration")?.optDouble("value", 0.0) ?: 0.0
                val geom = step.optString("geometry", "")
                val stepPoints = if (geom.isNotBlank()) GuidanceSessionManager.decodePolyline(geom) else emptyList()
                // A step with n points spans n−1 segments, so a cursor of 4 with 3 points ends at
                // 6. A step without usable geometry advances one point, capped at the last route
                // index.
                val endIndex = if (stepPoints.size >= 2) {
                    shapeCursor + stepPoints.size - 1
                } else {
                    maxOf(shapeCursor, minOf(shapeCursor + 1, decoded.size - 1))
                }
                maneuvers.put(
                    JSONObject().apply {
                        // A missing maneuver_type defaults to turn, which maps to 10.
                        put("type", mapManeuverType(maneuver.optString("maneuver_type", "turn")))
                        put("instruction", instruction)
                        put("verbal_pre_transition_instruction", maneuver.optString("display_instruction", instruction))
                        put("length", stepLength / 1000.0)
                        put("time", stepDuration)
                        put("begin_shape_index", shapeCursor)
                        put("end_shape_index", endIndex)
                        put("begin_heading", maneuver.optDouble("bearing_before", 0.0))
                        put("end_heading", maneuver.optDouble("bearing_after", 0.0))
                    },
                )
                // The cursor never decreases, so begin indices are non-decreasing across
                // maneuvers.
                shapeCursor = endIndex.coerceAtLeast(shapeCursor)
            }
        }
        // If no step yields a maneuver, a single Continue maneuver covers the whole shape with the
        // route totals, so the leg always has at least one maneuver.
        if (maneuvers.length() == 0) {
            maneuvers.put(
                JSONObject().apply {
                    put("type", 8)
                    put("instruction", "Continue")
                    put("length", lengthKm)
                    put("time", timeSec)
                    put("begin_shape_index", 0)
                    put("end_shape_index", decoded.size - 1)
                },
            )
        }

        // The trip and its single leg share this summary object.
        val summary = JSONObject().apply {
            put("length", lengthKm)
            put("time", timeSec)
        }
        return JSONObject().apply {
            put(
                "trip",
                JSONObject().apply {
                    put("locations", locations)
                    put("summary", summary)
                    put("legs", JSONArray().put(JSONObject().apply {
                        // The encoded geometry is passed through as-is rather than re-encoded from
                        // the decoded points.
                        put("shape", geometry)
                        put("summary", summary)
                        put("maneuvers", maneuvers)
                    }))
                    put("shape", geometry)
                },
            )
        }.toString()
    }

    private fun mapManeuverType(bambooType: String): Int {
        // Matching is case-insensitive. Any type not listed, including continue and new name, maps
        // to 8.
        return when (bambooType.lowercase()) {
            "depart" -> 1
            "arrive" -> 4
            "roundabout", "rotary", "turn", "fork", "merge", "end of road" -> 10
            else -> 8
        }
    }

    private fun locationObj(lat: Double, lon: Double, type: String): JSONObject =
        JSONObject().apply {
            put("lat", lat)
            put("lon", lon)
            put("type", type)
        }
}
