/*
 * Holds a type code with its value text and writes both as a two-field JSON object.
 */
package ai.garvevel.navigation.core.offline

import org.json.JSONObject

data class OfflineDateTime(
    val type: Int,
    val value: String
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("type", type)
        put("value", value)
    }
}
