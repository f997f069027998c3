/*
 * Pairs one region's route pause result with its map tile control result under a single regionId.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.region.OfflineRegionPauseResult

data class OfflineRegionPauseData(
    val regionId: Long,
    val routeRegion: OfflineRegionPauseResult,
    val mapTileRegion: MapTileRegionControlResult
)
