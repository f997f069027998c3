/*
 * Models the JSON reply to cancelling an offline region download, and fromJson turns that reply
 * into this data class.
 */
package ai.garvevel.navigation.core.offline.region

import org.json.JSONObject

/**
 * Result of cancelling an offline region download.
 *
 * Contains the region id, the number of tiles deleted by GC and an error code.
 * Parse from a JSON string via [fromJson].
 */
data class OfflineRegionCancelResult(
    val regionId: Long,
    val tilesGcDeleted: Long = 0L,
    val errorCode: Int = 0,
) {
    companion object {
        /**
         * Parse JSON of the form {"region_id":123,"tiles_gc_deleted":456,"error_code":0}.
         * Missing keys default to 0.
         */
        fun fromJson(json: String): OfflineRegionCancelResult {
            // The JSONObject constructor throws JSONException on malformed text, so bad input
            // fails here instead of giving a zero-filled result.
            val o = JSONObject(json)
            // Keys that hold null or non-numeric values also fall back to 0.
            return OfflineRegionCancelResult(
                regionId = o.optLong("region_id", 0L),
                tilesGcDeleted = o.optLong("tiles_gc_deleted", 0L),
                errorCode = o.optInt("error_code", 0)
            )
        }
    }
}
