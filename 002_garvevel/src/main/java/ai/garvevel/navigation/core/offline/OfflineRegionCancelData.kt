package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.region.OfflineRegionCancelResult

/**
 * 离线下载取消的结果：
 * - [routeRegion]：路线侧取消结果
 * - [mapTileRegion]：地图侧取消结果
 */
data class OfflineRegionCancelData(
    val regionId: Long,
    val routeRegion: OfflineRegionCancelResult,
    val mapTileRegion: MapTileRegionControlResult
)
