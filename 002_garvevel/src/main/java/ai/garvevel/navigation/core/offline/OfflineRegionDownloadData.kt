/*
 * Bundles one region's route download result and map tile enqueue result under a single regionId.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.region.OfflineRegionDownloadResult

data class OfflineRegionDownloadData(
    val regionId: Long,
    val routeRegion: OfflineRegionDownloadResult,
    val mapTileRegion: MapTileDownloadEnqueueResult
)
