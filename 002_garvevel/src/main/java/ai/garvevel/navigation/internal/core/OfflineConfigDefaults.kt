/*
 * Patches a JSON config string by adding missing offline service parameters under loki, meili and
 * service_limits, and creates any missing parent objects on the way. Existing values are kept,
 * except the grid cache size, which is always rewritten. Any failure returns the input untouched.
 */
package ai.garvevel.navigation.internal.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Fills absent offline service-parameter defaults into a config JSON
 * (`loki.service_defaults`, `meili.grid`, `service_limits`).
 *
 * - A value present in the input JSON is kept, except `meili.grid.cache_size`,
 *   which is clamped to 1..4096.
 * - An absent key is filled with its offline default.
 */
internal object OfflineConfigDefaults {

    /** Apply the offline defaults; returns the patched JSON. */
    fun applyServiceDefaults(json: String): String {
        // Output is produced only by root.toString() at the end, so an exception partway through
        // discards every partial change. A root that is not a JSON object, such as an array, also
        // lands in the catch.
        return try {
            val root = JSONObject(json)

            // optJSONObject yields null both for a missing key and for a non-object value, so a
            // section that holds a string or a number is replaced by a fresh empty object.
            val loki = root.optJSONObject("loki") ?: JSONObject().also { root.put("loki", it) }
            val serviceDefaults = loki.optJSONObject("service_defaults")
                ?: JSONObject().also { loki.put("service_defaults", it) }
            // has() checks only whether the key is present, so an existing value is kept whatever
            // its type, even if it is not a number.
            if (!serviceDefaults.has("radius")) serviceDefaults.put("radius", 200)
            if (!serviceDefaults.has("minimum_reachability")) serviceDefaults.put("minimum_reachability", 1)
            if (!serviceDefaults.has("search_cutoff")) serviceDefaults.put("search_cutoff", 800)
            if (!serviceDefaults.has("node_snap_tolerance")) serviceDefaults.put("node_snap_tolerance", 5)
            if (!serviceDefaults.has("street_side_tolerance")) serviceDefaults.put("street_side_tolerance", 5)
            if (!serviceDefaults.has("street_side_max_distance")) serviceDefaults.put("street_side_max_distance", 1000)
            if (!serviceDefaults.has("heading_tolerance")) serviceDefaults.put("heading_tolerance", 60)
            if (!serviceDefaults.has("mvt_cache_min_zoom")) serviceDefaults.put("mvt_cache_min_zoom", 11)
            if (!serviceDefaults.has("mvt_min_zoom_road_class")) {
                serviceDefaults.put(
                    "mvt_min_zoom_road_class",
                    JSONArray(listOf(7, 7, 8, 11, 11, 12, 13, 14)),
                )
            }

            val meili = root.optJSONObject("meili") ?: JSONObject().also { root.put("meili", it) }
            val grid = meili.optJSONObject("grid") ?: JSONObject().also { meili.put("grid", it) }
            if (!grid.has("size")) grid.put("size", 500)
            // Default 4096, always clamped to 1..4096.
            grid.put("cache_size", grid.optLong("cache_size", 4096).coerceIn(1, 4096))

            val serviceLimits = root.optJSONObject("service_limits") ?: JSONObject().also { root.put("service_limits", it) }
            val skadi = serviceLimits.optJSONObject("skadi") ?: JSONObject().also { serviceLimits.put("skadi", it) }
            if (!skadi.has("max_shape")) skadi.put("max_shape", 16000)
            if (!skadi.has("min_resample")) skadi.put("min_resample", 10.0)
            val trace = serviceLimits.optJSONObject("trace") ?: JSONObject().also { serviceLimits.put("trace", it) }
            if (!trace.has("max_alternates")) trace.put("max_alternates", 2)
            if (!trace.has("max_alternates_shape")) trace.put("max_alternates_shape", 100)

            root.toString()
        } catch (_: Exception) {
            // Malformed input is returned unchanged.
            json
        }
    }
}
