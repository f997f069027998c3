/*
 * Writes the road-info attribute filters of a route request into the offline engine's request
 * body, the same way the route payload mapper does.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.ValhallaRoadInfoFilterMapper

import org.json.JSONObject

internal object RoadInfoFilters {
    /** Puts filters {action: include, attributes} for [roadInfo] into [body]. */
    fun applyRoadInfoFilters(body: JSONObject, roadInfo: List<String>?) {
        ValhallaRoadInfoFilterMapper.applyAttributeFilters(body, roadInfo)
    }
}
