/*
 * Describes one isochrone contour and serializes it to a JSON object holding only the fields that
 * are set.
 */
package ai.garvevel.navigation.core.offline

import org.json.JSONObject

data class OfflineIsochroneContour(
    val timeMinutes: Double? = null,
    val distanceKm: Double? = null,
    val color: String? = null
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        timeMinutes?.let { json.put("time", it) }
        distanceKm?.let { json.put("distance", it) }
        // A null, empty or whitespace-only color is left out.
        if (!color.isNullOrBlank()) {
            json.put("color", color)
        }
        return json
    }
}
