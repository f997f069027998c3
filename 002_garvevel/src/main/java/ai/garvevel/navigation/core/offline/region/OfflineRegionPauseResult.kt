/*
 * Builds a pause result from JSON; a missing region_id or error_code becomes 0, so "{}" gives
 * region 0, code 0.
 */
package ai.garvevel.navigation.core.offline.region

import org.json.JSONObject

data class OfflineRegionPauseResult(
    val regionId: Long,
    val errorCode: Int = 0
) {
    companion object {
        fun fromJson(json: String): OfflineRegionPauseResult {
            val obj = JSONObject(json)
            return OfflineRegionPauseResult(
                regionId = obj.optLong("region_id", 0L),
                errorCode = obj.optInt("error_code", 0)
            )
        }
    }
}
