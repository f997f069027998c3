/*
 * Holds a list of offline map-tile regions with a total count; the sync status defaults to "empty"
 * and the sync time to 0 when unset.
 */
package ai.garvevel.navigation.core.offline

data class MapTileRegionListResult(
    val total: Int,
    val regions: List<MapTileRegionListItem>,
    val listSyncStatus: String = "empty",
    val listSyncedAtMs: Long = 0L
)
