/*
 * Turns one maneuver JSON object into a Maneuver and fills each absent field with a default.
 * Numbers become 0, the instruction becomes empty text and street names become an empty list. The
 * index is not read from the JSON but comes from the caller.
 */
package ai.garvevel.navigation.core.offline.models

import org.json.JSONObject

data class Maneuver(
    val index: Int,
    val type: Int,
    val instruction: String,
    val verbalPreTransitionInstruction: String?,
    val verbalTransitionAlertInstruction: String?,
    val verbalPostTransitionInstruction: String?,
    val length: Double,
    val time: Double,
    val beginShapeIndex: Int,
    val endShapeIndex: Int,
    val streetNames: List<String>
) {
    companion object {
        fun fromJson(obj: JSONObject, index: Int): Maneuver {
            val streetNamesArray = obj.optJSONArray("street_names")
            val streetNames = mutableListOf<String>()
            // An absent street_names key leaves the list empty.
            if (streetNamesArray != null) {
                for (i in 0 until streetNamesArray.length()) {
                    streetNames.add(streetNamesArray.getString(i))
                }
            }
            return Maneuver(
                index = index,
                type = obj.optInt("type", 0),
                instruction = obj.optString("instruction", ""),
                verbalPreTransitionInstruction = obj.optStringOrNull("verbal_pre_transition_instruction"),
                verbalTransitionAlertInstruction = obj.optStringOrNull("verbal_transition_alert_instruction"),
                verbalPostTransitionInstruction = obj.optStringOrNull("verbal_post_transition_instruction"),
                length = obj.optDouble("length", 0.0),
                time = obj.optDouble("time", 0.0),
                beginShapeIndex = obj.optInt("begin_shape_index", 0),
                endShapeIndex = obj.optInt("end_shape_index", 0),
                streetNames = streetNames
            )
        }
    }
}
