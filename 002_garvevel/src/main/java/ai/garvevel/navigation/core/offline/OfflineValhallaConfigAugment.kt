/*
 * Adds default Valhalla tuning values to a config JSON string without overriding any key that is
 * already present. It creates the loki.service_defaults, meili.grid, service_limits.skadi and
 * service_limits.trace objects when they are missing. It then sets each default only where its key
 * is absent. Any parse or JSON error returns the input string unchanged, so malformed input passes
 * through and the method does not throw.
 */
package ai.garvevel.navigation.core.offline

import org.json.JSONArray
import org.json.JSONObject

object OfflineValhallaConfigAugment {

    fun augment(json: String): String {
        return try {
            val root = JSONObject(json)
            val loki = root.optJSONObject("loki") ?: JSONObject().also { root.put("loki", it) }
            val serviceDefaults =
                loki.optJSONObject("service_defaults") ?: JSONObject().also { loki.put("service_defaults", it) }
            // Each has() guard keeps the caller's value: an existing radius of 50 stays 50, while
            // an absent one becomes 200.
            if (!serviceDefaults.has("radius")) serviceDefaults.put("radius", 200)
            if (!serviceDefaults.has("minimum_reachability")) serviceDefaults.put("minimum_reachability", 1)
            if (!serviceDefaults.has("search_cutoff")) serviceDefaults.put("search_cutoff", 35_000)
            if (!serviceDefaults.has("node_snap_tolerance")) serviceDefaults.put("node_snap_tolerance", 5)
            if (!serviceDefaults.has("street_side_tolerance")) serviceDefaults.put("street_side_tolerance", 5)
            if (!serviceDefaults.has("street_side_max_distance")) serviceDefaults.put("street_side_max_distance", 1000)
            if (!serviceDefaults.has("heading_tolerance")) serviceDefaults.put("heading_tolerance", 60)
            if (!serviceDefaults.has("mvt_cache_min_zoom")) serviceDefaults.put("mvt_cache_min_zoom", 11)
            if (!serviceDefaults.has("mvt_min_zoom_road_class")) {
                // The eight zoom values are stored as a JSON array in the listed order.
                serviceDefaults.put("mvt_min_zoom_road_class", JSONArray(listOf(7, 7, 8, 11, 11, 12, 13, 14)))
            }

            val meili = root.optJSONObject("meili") ?: JSONObject().also { root.put("meili", it) }
            val grid = meili.optJSONObject("grid") ?: JSONObject().also { meili.put("grid", it) }
            if (!grid.has("size")) grid.put("size", 500)
            if (!grid.has("cache_size")) grid.put("cache_size", 100_240)

            val serviceLimits =
                root.optJSONObject("service_limits") ?: JSONObject().also { root.put("service_limits", it) }
            val skadi = serviceLimits.optJSONObject("skadi") ?: JSONObject().also { serviceLimits.put("skadi", it) }
            if (!skadi.has("max_shape")) skadi.put("max_shape", 16_000)
            if (!skadi.has("min_resample")) skadi.put("min_resample", 10.0)
            val trace = serviceLimits.optJSONObject("trace") ?: JSONObject().also { serviceLimits.put("trace", it) }
            if (!trace.has("max_alternates")) trace.put("max_alternates", 2)
            if (!trace.has("max_alternates_shape")) trace.put("max_alternates_shape", 100)

            // This line is reached only after every put has succeeded, and it serializes the whole
            // root, including untouched keys.
            root.toString()
        } catch (_: Exception) {
            json
        }
    }
}
