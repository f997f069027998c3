/*
 * Holds the route and map region lists, each nullable with its own optional error text, plus
 * merged rows and a creation timestamp.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.region.OfflineRegionCatalog

data class OfflineRegionListResult(
    val routeRegionList: OfflineRegionCatalog?,
    val mapRegionList: MapTileRegionListResult?,
    val routeError: String? = null,
    val mapError: String? = null,
    val regionRows: List<OfflineRegionListRow> = emptyList(),
    val updatedAtMs: Long = System.currentTimeMillis()
) {
    /**
     * Checks only routeRegionList, so it ignores routeError.
     */
    val hasRouteData: Boolean
        get() = routeRegionList != null

    val hasMapData: Boolean
        get() = mapRegionList != null
}
