/*
 * Builds an edge record from one JSON object, copying its numeric fields with zero fallbacks and
 * its road class through optStringOrNull, so a missing key yields 0 or null instead of an
 * exception.
 */
package ai.garvevel.navigation.core.offline.models

import org.json.JSONObject

data class TraceEdge(
    val length: Double,
    val speed: Double,
    val roadClass: String?,
    val beginShapeIndex: Int,
    val endShapeIndex: Int,
    val names: List<String>,
) {
    companion object {
        fun fromJson(obj: JSONObject): TraceEdge {
            // If the names array is missing, the list stays empty rather than null, and any
            // entries keep their JSON order.
            val names = mutableListOf<String>()
            val namesArray = obj.optJSONArray("names")
            if (namesArray != null) {
                for (i in 0 until namesArray.length()) {
                    names.add(namesArray.getString(i))
                }
            }
            return TraceEdge(
                length = obj.optDouble("length", 0.0),
                speed = obj.optDouble("speed", 0.0),
                roadClass = optStringOrNull(obj, "road_class"),
                beginShapeIndex = obj.optInt("begin_shape_index", 0),
                endShapeIndex = obj.optInt("end_shape_index", 0),
                names = names,
            )
        }
    }
}
