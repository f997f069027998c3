package ai.garvevel.navigation.core.offline.bamboo

import org.json.JSONObject

/**
 * Loaded language, grammar and way-list resources.
 */
data class BambooResources(
    val lang: JSONObject,
    val grammar: JSONObject,
    val wayList: JSONObject,
)
