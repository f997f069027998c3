/*
 * Holds one developer option as Gson reads it from JSON: titles with translations, a preference
 * key, one nullable default per value type, range bounds, and a numeric type code.
 */
package ai.garvevel.navigation.developer.model

class DeveloperOptionsModel {

    var optionsTitle: String? = null
    var optionsTitleTranslations: Map<String, String>? = null
    var attributeName: String? = null
    var preferenceKeyName: String? = null
    var translations: Map<String, String>? = null
    var boolValue: Boolean? = null
    var stringValue: String? = null
    var floatValue: Float? = null
    var longValue: Long? = null
    var intValue: Int? = null
    var controlledBy: String? = null
    var from = 0
    var unit = ""
    var to = 0
    var stepSize = 0f
    var type = 0

    /**
     * Codes 1, 2 and 3 map to float, string and boolean; any other code, including the default 0,
     * falls back to string.
     */
    fun typeValue():TypeValue {
        return when(type) {
            1 -> TypeValue.TYPE_FLOAT
            2 -> TypeValue.TYPE_STRING
            3 -> TypeValue.TYPE_BOOLEAN
            else -> TypeValue.TYPE_STRING
        }
    }
}
