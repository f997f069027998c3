/*
 * Reads a trip's length, time and bounding box from JSON, and sets each missing or non-numeric
 * field to 0.0.
 */
package ai.garvevel.navigation.core.offline.models

import org.json.JSONObject

data class TripSummary(
    val length: Double,
    val time: Double,
    val minLat: Double,
    val minLon: Double,
    val maxLat: Double,
    val maxLon: Double,
) {
    companion object {
        fun fromJson(obj: JSONObject): TripSummary {
            // A default of 0.0 looks the same as a real zero, so a missing bounding box reads as
            // the single point at latitude 0, longitude 0.
            return TripSummary(
                length = obj.optDouble("length", 0.0),
                time = obj.optDouble("time", 0.0),
                minLat = obj.optDouble("min_lat", 0.0),
                minLon = obj.optDouble("min_lon", 0.0),
                maxLat = obj.optDouble("max_lat", 0.0),
                maxLon = obj.optDouble("max_lon", 0.0),
            )
        }
    }
}
