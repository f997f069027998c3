/*
 * Builds a RouteCorridorVerification from a JSON report. Every field is read with opt accessors,
 * so a key that is absent or of the wrong type falls back to a default instead of failing.
 * JSONObject throws only when the text as a whole is not valid JSON.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.RouteCorridorVerification

import org.json.JSONArray
import org.json.JSONObject

internal object RouteCorridorVerificationParser {
    fun parse(json: String): RouteCorridorVerification {
        val root = JSONObject(json)
        // A missing array becomes an empty list, and non-numeric entries become 0 through optLong.
        val missingGraphIds = root.optJSONArray("missing_graphid_values") ?: JSONArray()
        val missing = buildList(missingGraphIds.length()) {
            for (index in 0 until missingGraphIds.length()) {
                add(missingGraphIds.optLong(index))
            }
        }
        // Absent numbers read as 0 and absent booleans as false. The exceptions are bufferDeg,
        // which defaults to 0.03, odDistanceM, which defaults to 0.0, and probeRouteError,
        // which defaults to an empty string. The input string is kept unchanged in rawJson.
        return RouteCorridorVerification(
            corridorTileCount = root.optLong("corridor_tile_count"),
            sqlitePresentCount = root.optLong("sqlite_present_count"),
            sqliteMissingCount = root.optLong("sqlite_missing_count"),
            corridorTilesComplete = root.optBoolean("corridor_tiles_complete"),
            sqliteTotalRows = root.optLong("sqlite_total_rows"),
            missingGraphIdValues = missing,
            bufferDeg = root.optDouble("buffer_deg", 0.03),
            pathTileCount = root.optLong("path_tile_count"),
            pathSqlitePresentCount = root.optLong("path_sqlite_present_count"),
            pathTilesComplete = root.optBoolean("path_tiles_complete"),
            bboxTileCount = root.optLong("bbox_tile_count"),
            probeRouteOk = root.optBoolean("probe_route_ok"),
            probeRouteError = root.optString("probe_route_error", ""),
            odDistanceM = root.optDouble("od_distance_m", 0.0),
            originL2TileId = root.optLong("origin_l2_tile_id"),
            destL2TileId = root.optLong("dest_l2_tile_id"),
            sameL2TileId = root.optBoolean("same_l2_tile_id"),
            rawJson = json
        )
    }
}
