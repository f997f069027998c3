/*
 * Groups a region id with its route-download result and map-tile control result.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.region.OfflineRegionDownloadResult

data class OfflineRegionResumeData(
    val regionId: Long,
    val routeRegion: OfflineRegionDownloadResult,
    val mapTileRegion: MapTileRegionControlResult
)
