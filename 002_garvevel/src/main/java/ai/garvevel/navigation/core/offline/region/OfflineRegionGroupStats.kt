/*
 * Aggregated region counts, byte size and tile progress across a group of offline regions.
 */
package ai.garvevel.navigation.core.offline.region

data class OfflineRegionGroupStats(
    val leafCount: Int,
    val totalSizeBytes: Long,
    val tilesTotal: Long,
    val tilesDone: Long,
    val downloadedCount: Int,
    val partialCount: Int
)
