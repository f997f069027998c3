package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.region.OfflineRegionDeleteResult

/**
 * 离线下载删除的结果：
 * - [routeRegion]：路线侧删除结果
 * - [mapTileRegion]：地图侧删除结果
 */
data class OfflineRegionDeleteData(
    val regionId: Long,
    val routeRegion: OfflineRegionDeleteResult,
    val mapTileRegion: MapTileRegionControlResult
)
