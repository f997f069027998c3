/*
 * Builds JSON request bodies and returns them as strings. Each function builds a fresh JSONObject
 * from its arguments and calls toString on it, so the functions share no state and can be called
 * in any order. Locations and shape points are converted through their own toJson. Only the
 * reroute builder nests its fields under a top-level "request" key.
 */
package ai.garvevel.navigation.core.offline.models

import org.json.JSONArray
import org.json.JSONObject
import kotlin.ranges.coerceAtLeast

object RequestBuilder {

    /**
     * The locations keep their list order in the "locations" array, and an empty list gives an
     * empty array without any check. Units and language sit together under "directions_options",
     * while directions_type stays at the top level.
     */
    fun routeRequest(
        locations: List<Location>,
        costing: String = "auto",
        units: String = "kilometers",
        language: String = "en-US",
        directionsType: String = "instructions",
    ): String {
        val root = JSONObject().apply {
            put("locations", JSONArray(locations.map { it.toJson() }))
            put("costing", costing)
            put("directions_options", JSONObject().apply {
                put("units", units)
                put("language", language)
            })
            put("directions_type", directionsType)
        }
        return root.toString()
    }

    fun traceRouteRequest(
        shape: List<ShapePoint>,
        costing: String = "auto",
        shapeMatch: String = "walk_or_snap",
    ): String {
        val root = JSONObject().apply {
            // Shape points keep their list order, since the matching input is the sequence of
            // points rather than a set.
            put("shape", JSONArray(shape.map { it.toJson() }))
            put("costing", costing)
            put("shape_match", shapeMatch)
        }
        return root.toString()
    }

    /**
     * Produces exactly the same body as traceRouteRequest for the same arguments.
     */
    fun traceAttributesRequest(
        shape: List<ShapePoint>,
        costing: String = "auto",
        shapeMatch: String = "walk_or_snap",
    ): String {
        val root = JSONObject().apply {
            put("shape", JSONArray(shape.map { it.toJson() }))
            put("costing", costing)
            put("shape_match", shapeMatch)
        }
        return root.toString()
    }

    fun optimizedRouteRequest(
        locations: List<Location>,
        costing: String = "auto",
    ): String {
        val root = JSONObject().apply {
            put("locations", JSONArray(locations.map { it.toJson() }))
            put("costing", costing)
        }
        return root.toString()
    }

    fun locateRequest(
        locations: List<Location>,
        costing: String = "auto",
    ): String {
        val root = JSONObject().apply {
            put("locations", JSONArray(locations.map { it.toJson() }))
            put("costing", costing)
        }
        return root.toString()
    }

    /**
     * Distances and thresholds are sent as given, with no range check. The only value adjusted
     * here is activeLegIndex.
     */
    fun rerouteToOriginalRouteRequest(
        currentPosition: ShapePoint,
        lastOnRoutePosition: ShapePoint,
        originalRouteJsonInline: String,
        activeLegIndex: Int = 0,
        costing: String = "auto",
        costingOptions: JSONObject? = null,
        filters: JSONObject? = null,
        windowBackwardM: Int = 10_000,
        windowForwardM: Int = 10_000,
        sampleLongSegmentStepM: Int = 100,
        sampleMidSegmentMinM: Int = 30,
        sampleMidSegmentMaxM: Int = 200,
        overlapRatioThreshold: Double = 0.7,
        allowDestinationFallback: Boolean = false
    ): String {
        val request = JSONObject().apply {
            put("current_position", JSONObject().apply {
                put("lat", currentPosition.lat)
                put("lon", currentPosition.lon)
            })
            put("last_on_route_position", JSONObject().apply {
                put("lat", lastOnRoutePosition.lat)
                put("lon", lastOnRoutePosition.lon)
            })
            put("costing", costing)
            // When costingOptions or filters is null, its key is left out entirely rather than
            // written as a JSON null.
            if (costingOptions != null) put("costing_options", costingOptions)
            if (filters != null) put("filters", filters)
            put("window_backward_m", windowBackwardM)
            put("window_forward_m", windowForwardM)
            put("sample_long_segment_step_m", sampleLongSegmentStepM)
            put("sample_mid_segment_min_m", sampleMidSegmentMinM)
            put("sample_mid_segment_max_m", sampleMidSegmentMaxM)
            put("overlap_ratio_threshold", overlapRatioThreshold)
            put("allow_destination_fallback", allowDestinationFallback)
            // A negative leg index is clamped, so -2 is sent as 0, while 3 is sent unchanged.
            put("active_leg_index", activeLegIndex.coerceAtLeast(0))
            put("original_route_context", JSONObject().apply {
                // The original route goes in as a string value, so JSONObject escapes its quotes
                // instead of embedding it as a nested object.
                put("route_json_inline", originalRouteJsonInline)
            })
        }
        // The whole request is wrapped under a single "request" key, unlike the flat bodies of the
        // other builders.
        val root = JSONObject().apply { put("request", request) }
        return root.toString()
    }
}
