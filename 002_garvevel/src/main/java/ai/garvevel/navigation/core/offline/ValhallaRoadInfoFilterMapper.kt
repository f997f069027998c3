/*
 * Turns requested road_info names into Valhalla attribute filters: the names are normalized so
 * `max_speed` is always requested, translated to `road_info.*` keys, then written into the
 * request's `filters` object as an include list.
 */
package ai.garvevel.navigation.core.offline

import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps NB road_info names (`max_speed`, `truck_route`) to the Valhalla
 * `filters.attributes` include list.
 */
object ValhallaRoadInfoFilterMapper {

    /** Copies [roadInfo] and always ensures `max_speed` is present. */
    fun normalizeRoadInfo(roadInfo: List<String>?): List<String> {
        val normalized = roadInfo?.toMutableList() ?: mutableListOf()
        if ("max_speed" !in normalized) {
            normalized += "max_speed"
        }
        return normalized
    }

    fun toValhallaAttributeFilters(roadInfo: List<String>?): List<String> {
        val ordered = normalizeRoadInfo(roadInfo)
        val out = linkedSetOf<String>()
        // Other names are ignored; for example, ["truck_route", "foo"] yields
        // [road_info.speed_limit, road_info.truck_route].
        if ("max_speed" in ordered) {
            out += "road_info.speed_limit"
        }
        if ("truck_route" in ordered) {
            out += "road_info.truck_route"
        }
        return out.toList()
    }

    fun applyAttributeFilters(root: JSONObject, roadInfo: List<String>?) {
        val entries = toValhallaAttributeFilters(roadInfo)
        if (entries.isEmpty()) return

        // An existing `filters` object is reused, so its other keys survive while `action` and
        // `attributes` are overwritten.
        val filters = root.optJSONObject("filters") ?: JSONObject().also { root.put("filters", it) }
        filters.put("action", "include")
        filters.put("attributes", JSONArray().apply { entries.forEach { put(it) } })
    }
}
