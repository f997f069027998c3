/*
 * Outcome of one region catalog sync: the route region list synced by the offline engine and the
 * map tile region list synced by the map downloader, with the mode both ran in.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.region.OfflineRegionListSyncResult
import ai.garvevel.navigation.core.offline.region.RegionListSyncMode

data class OfflineRegionCatalogSyncResult(
    val syncMode: RegionListSyncMode,
    val routeRegionList: OfflineRegionListSyncResult,
    val mapRegionList: MapTileRegionListSyncResult,
)
