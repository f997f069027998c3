/*
 * Checks reroute JSON before and after a reroute. It throws IllegalStateException through error(),
 * or IllegalArgumentException through require(), when the trip, its legs, maneuvers or a polyline
 * shape is missing or unusable. On success it returns nothing.
 */
package ai.garvevel.navigation.core.offline

import org.json.JSONObject

object RerouteShapeValidator {

    fun validateContext(rerouteContextJson: String, activeLegIndex: Int) {
        // A parse failure and a missing trip object both produce the same error.
        val trip = runCatching { JSONObject(rerouteContextJson).getJSONObject("trip") }.getOrNull()
            ?: error("Route context JSON missing trip object")
        val legs = trip.optJSONArray("legs") ?: error("Route context JSON missing trip.legs")
        if (legs.length() == 0) error("Route context JSON has empty trip.legs")
        // An out-of-range index is clamped: with 3 legs, index 5 checks leg 2 and index -1 checks
        // leg 0.
        val legIndex = activeLegIndex.coerceIn(0, legs.length() - 1)
        val leg = legs.getJSONObject(legIndex)
        if (!leg.has("maneuvers") || leg.getJSONArray("maneuvers").length() == 0) {
            error("Route context JSON missing maneuvers for reroute sampling on leg $legIndex")
        }
        val shape = leg.optString("shape", "").trim()
        require(shape.isNotBlank() && Polyline6Codec.decodesToPlausiblePoints(shape)) {
            "Route context JSON missing decodable shape for active leg $legIndex"
        }
    }

    fun validateResponseTrip(trip: JSONObject) {
        val legs = trip.optJSONArray("legs") ?: error("Reroute response missing trip.legs")
        if (legs.length() == 0) error("Reroute response has empty trip.legs")
        for (i in 0 until legs.length()) {
            // Entries that are not objects are skipped. Every object leg must have a non-blank
            // shape that passes decodesToQualityPoints, which is given that leg.
            val leg = legs.optJSONObject(i) ?: continue
            val shape = leg.optString("shape", "").trim()
            require(shape.isNotBlank() && Polyline6Codec.decodesToQualityPoints(shape, leg)) {
                "Reroute response leg $i shape invalid"
            }
        }
    }
}
