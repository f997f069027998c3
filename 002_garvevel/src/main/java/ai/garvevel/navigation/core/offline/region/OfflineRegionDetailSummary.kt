/*
 * Builds a typed summary of one offline region from a snake_case JSON object. fromJson reads each
 * metadata field and passes the tile_skip_warnings array to parseTileSkipWarnings, which turns
 * each entry into an OfflineRegionTileSkipWarning. Every field is optional in the input and falls
 * back to zero, an empty string or an empty list.
 */
package ai.garvevel.navigation.core.offline.region

import org.json.JSONArray
import org.json.JSONObject

/**
 * Detail summary of an offline region.
 *
 * Parsed from JSON with snake_case keys:
 * ```json
 * {
 *   "region_id": 123, "version": "1.0.0", "country": "test", "admin_l1": "",
 *   "admin_l2": "", "admin_l3": "", "timestamp_sec": 1775060000, "total_size": 200000,
 *   "tile_count": 45, "tiles_skipped_count": 2, "tile_list_raw_count": 47,
 *   "tile_skip_warnings": [{"index": 3, "level": 10, "tile_id": 999, "reason": "x>width"}],
 *   "detail_sync_status": "completed"
 * }
 * ```
 */
data class OfflineRegionDetailSummary(
    // -- Basic metadata --
    val regionId: Long,
    val version: String,
    val country: String,
    val adminL1: String,
    val adminL2: String,
    val adminL3: String,
    val timestampSec: Long,
    val totalSizeBytes: Long,
    // -- Detail --
    val tileCount: Int,
    val tilesSkippedCount: Int = 0,
    val tileListRawCount: Int = 0,
    val tileSkipWarnings: List<OfflineRegionTileSkipWarning> = emptyList(),
    val detailSyncStatus: String,
) {
    companion object {
        /**
         * Returns an empty list for a null or empty array. Entries that are not JSON objects are
         * skipped, so the result can be shorter than the array: [{...}, 5, {...}] yields two
         * warnings.
         */
        fun parseTileSkipWarnings(arr: JSONArray?): List<OfflineRegionTileSkipWarning> {
            if (arr == null || arr.length() == 0) return emptyList()
            return buildList {
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    // A missing index becomes -1, unlike the other fields, which fall back to 0 or
                    // an empty string.
                    add(
                        OfflineRegionTileSkipWarning(
                            index = obj.optInt("index", -1),
                            level = obj.optInt("level", 0),
                            tileId = obj.optLong("tile_id", 0L),
                            reason = obj.optString("reason", ""),
                        )
                    )
                }
            }
        }

        /** Parse from a JSON string with snake_case keys. */
        fun fromJson(json: String): OfflineRegionDetailSummary {
            // Throws JSONException if the text is not a JSON object. The counts are not checked
            // against each other, so tileCount, tilesSkippedCount and tileListRawCount are taken
            // as given.
            val o = JSONObject(json)
            return OfflineRegionDetailSummary(
                regionId = o.optLong("region_id", 0L),
                version = o.optString("version", ""),
                country = o.optString("country", ""),
                adminL1 = o.optString("admin_l1", ""),
                adminL2 = o.optString("admin_l2", ""),
                adminL3 = o.optString("admin_l3", ""),
                timestampSec = o.optLong("timestamp_sec", 0L),
                totalSizeBytes = o.optLong("total_size", 0L),
                tileCount = o.optInt("tile_count", 0),
                tilesSkippedCount = o.optInt("tiles_skipped_count", 0),
                tileListRawCount = o.optInt("tile_list_raw_count", 0),
                tileSkipWarnings = parseTileSkipWarnings(o.optJSONArray("tile_skip_warnings")),
                detailSyncStatus = o.optString("detail_sync_status", ""),
            )
        }
    }
}
