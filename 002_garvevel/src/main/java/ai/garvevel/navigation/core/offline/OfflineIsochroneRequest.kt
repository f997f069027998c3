/*
 * Holds an isochrone query and serializes it to a JSON string. The location, costing name,
 * contours and polygons flag always appear, while each nullable option is written only when set.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.geojson.Point
import org.json.JSONArray
import org.json.JSONObject

data class OfflineIsochroneRequest(
    val location: Point,
    val costing: String = "pedestrian",
    val contours: List<OfflineIsochroneContour>,
    val polygons: Boolean = false,
    val denoise: Double? = null,
    val generalizeMeters: Double? = null,
    val showLocations: Boolean? = null,
    val reverse: Boolean? = null,
    val dateTime: OfflineDateTime? = null,
    val costingOptions: JSONObject? = null
) {
    fun toJson(): String {
        // An empty contour list throws IllegalArgumentException before any JSON is built.
        if (contours.isEmpty()) throw IllegalArgumentException("contours must be non-empty")
        val json = JSONObject()
        val locations = JSONArray()
        // The single point is wrapped in a one-element locations array with lat and lon keys.
        locations.put(JSONObject().apply {
            put("lat", location.latitude())
            put("lon", location.longitude())
        })
        json.put("locations", locations)
        json.put("costing", costing)
        json.put("contours", contours.toJson())
        json.put("polygons", polygons)
        denoise?.let { json.put("denoise", it) }
        generalizeMeters?.let { json.put("generalize", it) }
        showLocations?.let { json.put("show_locations", it) }
        reverse?.let { json.put("reverse", it) }
        dateTime?.let { json.put("date_time", it.toJson()) }
        costingOptions?.let { json.put("costing_options", it) }
        return json.toString()
    }
}
