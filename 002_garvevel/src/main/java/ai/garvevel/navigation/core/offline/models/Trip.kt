/*
 * Assembles a trip from its JSON object by parsing each legs entry with Leg.fromJson, an optional
 * summary with TripSummary.fromJson, and the shape string.
 */
package ai.garvevel.navigation.core.offline.models

import org.json.JSONObject

data class Trip(
    val legs: List<Leg>,
    val summary: TripSummary?,
    val shape: String?,
) {
    companion object {
        fun fromJson(obj: JSONObject): Trip {
            val legsArray = obj.optJSONArray("legs")
            val legs = mutableListOf<Leg>()
            if (legsArray != null) {
                for (i in 0 until legsArray.length()) {
                    legs.add(Leg.fromJson(legsArray.getJSONObject(i)))
                }
            }
            val summaryObj = obj.optJSONObject("summary")
            val summary = summaryObj?.let { TripSummary.fromJson(it) }
            // Shape is null when the key is missing or holds JSON null, and an absent summary also
            // stays null.
            val shape = optStringOrNull(obj, "shape")
            return Trip(legs = legs, summary = summary, shape = shape)
        }
    }
}
