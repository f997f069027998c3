package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.RoadInfo
import ai.garvevel.kits.directions.models.RoadInfoMaxSpeed
import ai.garvevel.kits.directions.models.RoadInfoTruckRoute
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses Valhalla `trip.road_info.max_speed` and `trip.road_info.truck_route` into [RoadInfo].
 */
object ValhallaRoadInfoParser {

    /**
     * Maps each `max_speed` entry to offset / length / value.
     * Entries without a positive `value` are skipped; null when nothing remains.
     */
    private fun parseMaxSpeedSegments(array: JSONArray?): List<RoadInfoMaxSpeed>? {
        if (array == null || array.length() == 0) return null
        val out = mutableListOf<RoadInfoMaxSpeed>()
        for (i in 0 until array.length()) {
            // Elements that are not objects are skipped.
            val obj = array.optJSONObject(i) ?: continue
            // The NaN default separates a missing or non-numeric value from a real one. Missing,
            // zero and negative values are all dropped.
            val value = obj.optDouble("value", Double.NaN)
            if (value.isNaN() || value <= 0.0) continue
            out += RoadInfoMaxSpeed.builder()
                .offset(obj.optDouble("offset"))
                .length(obj.optDouble("length"))
                .value(value)
                .build()
        }
        return out.takeIf { it.isNotEmpty() }
    }

    /**
     * Maps each `truck_route` entry, keeping only non-blank trimmed codes.
     * Entries with no codes left are excluded; null when nothing remains.
     */
    private fun parseTruckRouteSegments(array: JSONArray?): List<RoadInfoTruckRoute>? {
        if (array == null || array.length() == 0) return null
        val out = mutableListOf<RoadInfoTruckRoute>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val valueArr = obj.optJSONArray("value") ?: continue
            val codes = mutableListOf<String>()
            for (j in 0 until valueArr.length()) {
                // Missing or blank entries trim to empty and are dropped.
                val s = valueArr.optString(j, "").trim()
                if (s.isNotEmpty()) codes += s
            }
            if (codes.isEmpty()) continue
            out += RoadInfoTruckRoute.builder()
                .offset(obj.optDouble("offset"))
                .length(obj.optDouble("length"))
                .value(codes)
                .build()
        }
        return out.takeIf { it.isNotEmpty() }
    }

    /**
     * Read `trip.road_info` from a Valhalla route JSON; null when the JSON is invalid.
     */
    fun parseFromValhallaRouteJson(valhallaRouteJson: String): RoadInfo? {
        val root = try {
            JSONObject(valhallaRouteJson)
        } catch (e: Throwable) {
            return null
        }
        // A route without trip is treated the same as invalid JSON.
        val trip = root.optJSONObject("trip") ?: return null
        return parseRoadInfoObject(trip.optJSONObject("road_info"))
    }

    /**
     * Parse from a `road_info` object (has `max_speed` / `truck_route` arrays).
     */
    fun parseRoadInfoObject(roadInfoObj: JSONObject?): RoadInfo? {
        val obj = roadInfoObj ?: return null
        val maxSpeed = parseMaxSpeedSegments(obj.optJSONArray("max_speed"))
        val truckRoute = parseTruckRouteSegments(obj.optJSONArray("truck_route"))
        // Both parsers return null instead of an empty list, so a road_info with nothing usable
        // yields null rather than an empty RoadInfo.
        if (maxSpeed.isNullOrEmpty() && truckRoute.isNullOrEmpty()) return null
        return RoadInfo.builder()
            .maxSpeed(maxSpeed)
            .truckRoute(truckRoute)
            .build()
    }
}
