/*
 * Shrinks a reroute request JSONObject in place by deleting optional keys whose values equal fixed
 * defaults. These defaults are the same values RequestBuilder.rerouteToOriginalRouteRequest uses
 * for its parameters. Each typed helper reads the key with a fallback equal to the default and
 * removes the key on a match, so an absent key simply stays absent.
 */
package ai.garvevel.navigation.core.offline.models

import org.json.JSONObject

/**
 * Internal helper that makes a reroute payload compact by removing
 * fields whose value equals their default.
 */
internal object RerouteRequestJsonOmit {

    /**
     * A missing key reads as the default, and remove is then a no-op. A value that org.json cannot
     * read as an int also falls back to the default, so that key is removed too.
     */
    private fun omitInt(obj: JSONObject, key: String, defaultValue: Int) {
        if (obj.optInt(key, defaultValue) == defaultValue) {
            obj.remove(key)
        }
    }

    private fun omitDouble(obj: JSONObject, key: String, defaultValue: Double) {
        if (obj.optDouble(key, defaultValue) == defaultValue) {
            obj.remove(key)
        }
    }

    private fun omitBoolean(obj: JSONObject, key: String, defaultValue: Boolean) {
        if (obj.optBoolean(key, defaultValue) == defaultValue) {
            obj.remove(key)
        }
    }

    private fun omitString(obj: JSONObject, key: String, defaultValue: String) {
        if (obj.optString(key, defaultValue) == defaultValue) {
            obj.remove(key)
        }
    }

    /**
     * Strip default-valued optional fields from `req` in place.
     */
    fun stripDefaults(req: JSONObject) {
        // Whatever reads the stripped request must take each missing key as the default listed
        // here, because nothing else records the value.
        omitInt(req, "window_backward_m", 3000)
        omitInt(req, "window_forward_m", 5000)
        omitInt(req, "max_front_extension_m", 400)
        omitInt(req, "max_candidates", 64)
        omitInt(
            req,
            "sample_long_segment_step_m",
            200,
        )
        omitInt(
            req,
            "sample_mid_segment_min_m",
            50,
        )
        omitInt(
            req,
            "sample_mid_segment_max_m",
            400,
        )
        omitBoolean(
            req,
            "allow_destination_fallback",
            false,
        )
        omitBoolean(
            req,
            "allow_leg_end_fallback",
            true,
        )
        omitBoolean(
            req,
            "allow_recoverable_d",
            true,
        )
        omitDouble(
            req,
            "leg_end_fallback_max_distance_m",
            10_000.0,
        )
        omitString(
            req,
            "reroute_algorithm",
            "timedistance_matrix",
        )
        omitInt(
            req,
            "matrix_locations",
            5,
        )
        omitBoolean(
            req,
            "stop_after_first_successful_route",
            true,
        )
        omitInt(
            req,
            "route_attempt_limit",
            3,
        )
        // active_leg_index is dropped only when it is 0; any other leg index stays in the payload.
        omitInt(
            req,
            "active_leg_index",
            0,
        )
    }
}
