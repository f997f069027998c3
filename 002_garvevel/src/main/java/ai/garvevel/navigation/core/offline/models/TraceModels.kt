package ai.garvevel.navigation.core.offline.models

import org.json.JSONObject

// Returns null when the key is missing or holds JSON null.
internal fun optStringOrNull(obj: JSONObject, key: String): String? {
    // The isNull check keeps JSON null from reaching getString.
    return if (obj.has(key) && !obj.isNull(key)) obj.getString(key) else null
}
