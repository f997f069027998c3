/*
 * Snapshot of one region download: optional route-network and map-tile subtask progress plus
 * overall state and percent.
 */
package ai.garvevel.navigation.core.offline

data class OfflineRegionProgress(
    @JvmField val regionId: Long,
    val routeNetwork: OfflineSubtaskProgress?,
    val mapTile: OfflineSubtaskProgress?,
    val overallState: OfflineTaskState,
    val overallPercent: Int,
    val updatedAtMs: Long = System.currentTimeMillis()
)
