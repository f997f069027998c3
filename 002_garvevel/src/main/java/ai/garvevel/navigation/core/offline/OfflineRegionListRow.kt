/*
 * Describes one merged list row, whose route or map side may be null when the region exists on
 * only one side.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.region.OfflineRegionLeaf

/**
 * One row of the offline region list, pairing [OfflineRegionLeaf] route data
 * with [MapTileRegionListItem] map data for the same region.
 */
data class OfflineRegionListRow(
    val regionId: Long,
    val routeRegion: OfflineRegionLeaf?,
    val mapRegion: MapTileRegionListItem?,
    val displayName: String,
    val country: String?,
    val adminL1: String?,
    val adminL2: String?,
    val adminL3: String?,
    val routeSizeBytes: Long?,
    val mapSizeBytes: Long?
) {
    /**
     * Reads only routeRegion, so a null routeSizeBytes does not change it.
     */
    val hasRoute: Boolean
        get() = routeRegion != null

    /**
     * Reads only mapRegion, independent of mapSizeBytes.
     */
    val hasMap: Boolean
        get() = mapRegion != null
}
