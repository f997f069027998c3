/*
 * Turns a JSON result of syncing the offline region list into one immutable summary: the sync
 * status, when it happened, and counts of listed, upserted, removed, collected and stale entries.
 */
package ai.garvevel.navigation.core.offline.region

import org.json.JSONObject

data class OfflineRegionListSyncResult(
    val listSyncStatus: String,
    val listSyncedAtMs: Long,
    val listTotal: Long,
    val regionsUpserted: Long,
    val regionsRemoved: Long,
    val tilesGcDeleted: Long,
    val detailsMarkedStale: Long
) {
    companion object {
        fun fromJson(json: String): OfflineRegionListSyncResult {
            // JSONObject throws JSONException when the text is not a JSON object; only the field
            // lookups below are lenient.
            val obj = JSONObject(json)
            // Absent keys never throw, so "{}" yields status "empty" with every count and the
            // timestamp 0.
            return OfflineRegionListSyncResult(
                listSyncStatus = obj.optString("list_sync_status", "empty"),
                listSyncedAtMs = obj.optLong("list_synced_at_ms", 0L),
                listTotal = obj.optLong("list_total", 0L),
                regionsUpserted = obj.optLong("regions_upserted", 0L),
                regionsRemoved = obj.optLong("regions_removed", 0L),
                tilesGcDeleted = obj.optLong("tiles_gc_deleted", 0L),
                detailsMarkedStale = obj.optLong("details_marked_stale", 0L)
            )
        }
    }
}
