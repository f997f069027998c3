/*
 * Parses a response string into a Trip and keeps the original text unchanged beside it.
 */
package ai.garvevel.navigation.core.offline.models

import org.json.JSONObject

data class TraceRouteResult(val rawJson: String, val trip: Trip?) {
    companion object {
        fun fromJson(json: String): TraceRouteResult {
            val obj = JSONObject(json)
            val tripObj = obj.optJSONObject("trip")
            // An absent trip key gives a null trip, not an error.
            val trip = tripObj?.let { Trip.fromJson(it) }
            return TraceRouteResult(rawJson = json, trip = trip)
        }
    }
}
