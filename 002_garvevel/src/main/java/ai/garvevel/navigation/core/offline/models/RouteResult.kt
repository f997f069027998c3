/*
 * Parses a routing response into a RouteResult that keeps the raw text and builds a Trip only when
 * a "trip" object is present.
 */
package ai.garvevel.navigation.core.offline.models

import org.json.JSONObject

data class RouteResult(
    val rawJson: String,
    val trip: Trip?,
) {
    companion object {
        fun fromJson(json: String): RouteResult {
            val obj = JSONObject(json)
            // optJSONObject gives null for a missing or non-object "trip", so trip stays null in
            // that case.
            val tripObj = obj.optJSONObject("trip")
            return RouteResult(
                rawJson = json,
                trip = tripObj?.let { Trip.fromJson(it) },
            )
        }
    }
}
