/*
 * Describes an offline matrix query between source and target points and serializes it to a JSON
 * request string. toJson checks the point lists before building anything.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.geojson.Point
import org.json.JSONObject

data class OfflineMatrixRequest(
    val sources: List<Point>,
    val targets: List<Point>,
    val costing: String = "auto",
    val units: String? = null,
    val verbose: Boolean = false,
    val shapeFormat: String = "no_shape",
    val dateTime: OfflineDateTime? = null,
    val costingOptions: JSONObject? = null,
) {
    fun toJson(): String {
        // If either list is empty, an IllegalArgumentException is thrown before any JSON is built.
        require(sources.isNotEmpty()) { "sources must be non-empty" }
        require(targets.isNotEmpty()) { "targets must be non-empty" }
        val json = JSONObject()
        json.put("sources", sources.toLocationArray())
        json.put("targets", targets.toLocationArray())
        json.put("costing", costing)
        json.put("verbose", verbose)
        json.put("shape_format", shapeFormat)
        // Null or blank units leave the key out, so units of " " send no units field.
        if (!units.isNullOrBlank()) {
            json.put("units", units)
        }
        // Optional fields are written only when they are set.
        if (dateTime != null) {
            json.put("date_time", dateTime.toJson())
        }
        if (costingOptions != null) {
            json.put("costing_options", costingOptions)
        }
        return json.toString()
    }
}
