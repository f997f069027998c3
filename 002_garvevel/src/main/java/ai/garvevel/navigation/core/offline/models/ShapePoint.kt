package ai.garvevel.navigation.core.offline.models

import org.json.JSONObject

/**
 * A single point on a route geometry.
 *
 * @property lat geographic latitude in degrees
 * @property lon geographic longitude in degrees
 * @property heading heading at this point, or null if unknown
 */
data class ShapePoint @JvmOverloads constructor(
    val lat: Double,
    val lon: Double,
    val heading: Double? = null,
) {
    /** Heading is written only when known. */
    fun toJson(): JSONObject {
        val obj = JSONObject()
        obj.put("lat", lat)
        obj.put("lon", lon)
        heading?.let { obj.put("heading", it) }
        return obj
    }
}
