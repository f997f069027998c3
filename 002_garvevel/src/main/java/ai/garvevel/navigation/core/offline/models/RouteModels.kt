/*
 * Returns the string stored under key, or null when the key is absent or holds JSON null.
 */
package ai.garvevel.navigation.core.offline.models

import org.json.JSONObject

internal fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) getString(key) else null
