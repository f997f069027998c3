/*
 * Builds a Leg from one parsed JSON object. Each element of the maneuvers array becomes a Maneuver
 * through Maneuver.fromJson, and an optional summary object becomes a TripSummary.
 */
package ai.garvevel.navigation.core.offline.models

import org.json.JSONObject

data class Leg(
    val maneuvers: List<Maneuver>,
    val shape: String?,
    val summary: TripSummary?
) {
    companion object {
        fun fromJson(obj: JSONObject): Leg {
            val maneuversArray = obj.optJSONArray("maneuvers")
            val maneuvers = mutableListOf<Maneuver>()
            // A missing maneuvers array gives an empty list rather than an error.
            if (maneuversArray != null) {
                for (i in 0 until maneuversArray.length()) {
                    val m = maneuversArray.getJSONObject(i)
                    // The array position is passed in as the maneuver's index, so indexes run 0,
                    // 1, 2 in source order.
                    maneuvers.add(Maneuver.fromJson(m, i))
                }
            }
            val summaryObj = obj.optJSONObject("summary")
            // The summary stays null when the key is absent.
            val summary = summaryObj?.let { TripSummary.fromJson(it) }
            return Leg(maneuvers, obj.optStringOrNull("shape"), summary)
        }
    }
}
