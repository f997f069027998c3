/*
 * Holds the result of a region delete: the region ID, the number of orphan tiles removed and an
 * error code, all read leniently from JSON by fromJson.
 */
package ai.garvevel.navigation.core.offline.region

import org.json.JSONObject

/**
 * Result of a region delete operation including orphan tile GC.
 *
 * @property regionId The deleted region ID.
 * @property tilesGcDeleted Number of orphan tiles removed during GC.
 * @property errorCode Error code (0 by default).
 */
data class OfflineRegionDeleteResult(
    val regionId: Long,
    val tilesGcDeleted: Long,
    val errorCode: Int = 0,
) {
    companion object {
        /**
         * Parse from a JSON string:
         * `{"region_id": 123, "tiles_gc_deleted": 45, "error_code": 0}`
         */
        fun fromJson(json: String): OfflineRegionDeleteResult {
            val o = JSONObject(json)
            // Missing or non-numeric keys fall back to 0, so an empty object gives regionId 0 and
            // errorCode 0, the same as success.
            return OfflineRegionDeleteResult(
                regionId = o.optLong("region_id", 0L),
                tilesGcDeleted = o.optLong("tiles_gc_deleted", 0L),
                errorCode = o.optInt("error_code", 0),
            )
        }
    }
}
