/*
 * Holds a coordinate with a type that defaults to "break", and toJson writes all three into a new
 * JSONObject under lat, lon and type.
 */
package ai.garvevel.navigation.core.offline.models

import org.json.JSONObject

data class Location(
    val lat: Double,
    val lon: Double,
    val type: String = "break"
) {
    fun toJson(): JSONObject {
        val obj = JSONObject()
        obj.put("lat", lat)
        obj.put("lon", lon)
        obj.put("type", type)
        return obj
    }
}
