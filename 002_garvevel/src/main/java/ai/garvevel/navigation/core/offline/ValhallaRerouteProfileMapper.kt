/*
 * Builds a reroute profile by letting the payload mapper write costing fields into a scratch JSON
 * object, then lifting out the `costing_options` and `filters` objects it produced.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.RouteRequestParams
import org.json.JSONObject

/**
 * Maps [RouteRequestParams] into Valhalla route costing, costing options and filters
 * via [ValhallaRoutePayloadMapper].
 */
object ValhallaRerouteProfileMapper {

    data class RerouteProfile(
        val costing: String,
        val costingOptions: JSONObject?,
        val filters: JSONObject?
    )

    fun fromParams(params: RouteRequestParams): RerouteProfile {
        val mappedCosting = ValhallaRoutePayloadMapper.mapCosting(params.mode())
        val root = JSONObject()
        ValhallaRoutePayloadMapper.applyRerouteProfileFields(
            root,
            mappedCosting,
            params
        )
        /**
         * Either part stays null when the mapper wrote nothing under that key.
         */
        return RerouteProfile(
            costing = mappedCosting,
            costingOptions = root.optJSONObject("costing_options"),
            filters = root.optJSONObject("filters")
        )
    }
}
