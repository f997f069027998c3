/*
 * Reports the result of a region-list sync: status, time, list total, the counts of regions
 * upserted and removed, and whether the network was skipped.
 */
package ai.garvevel.navigation.core.offline

data class MapTileRegionListSyncResult(
    val listSyncStatus: String,
    val listSyncedAtMs: Long,
    val listTotal: Long,
    val regionsUpserted: Long,
    val regionsRemoved: Long,
    val networkSkipped: Boolean
)
