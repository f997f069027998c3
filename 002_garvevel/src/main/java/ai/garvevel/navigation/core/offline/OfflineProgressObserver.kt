package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.region.OfflineRegionDownloadResult
import ai.garvevel.navigation.core.offline.region.OfflineRegionPauseResult
import ai.garvevel.navigation.core.offline.region.RegionDownloadProgressListener
import android.content.Context

/** 离线下载进度观察器门面，将调用转发给 OfflineProgressCollector。 */
object OfflineProgressObserver {

    /**
     * 启动离线进度监听。
     *
     * @param provider SDK 提供器：
     * - 不可为 null
     */
    @JvmStatic
    fun start(context: Context, provider: OfflineSdkProvider) {
        // This object only forwards to OfflineProgressCollector, and @JvmStatic lets Java call
        // each method as a static method.
        OfflineProgressCollector.start(context, provider)
    }

    /** 停止离线进度监听。 */
    @JvmStatic
    fun stop() {
        OfflineProgressCollector.stop()
    }

    /**
     * 添加离线进度监听器。
     *
     * @param listener 监听器：
     * - 不可为 null
     */
    @JvmStatic
    fun addListener(listener: OfflineProgressListener) {
        OfflineProgressCollector.addListener(listener)
    }

    /**
     * 移除离线进度监听器。
     *
     * @param listener 监听器：
     * - 不可为 null
     */
    @JvmStatic
    fun removeListener(listener: OfflineProgressListener) {
        OfflineProgressCollector.removeListener(listener)
    }

    /**
     * 获取指定区域的路线进度监听器。
     *
     * @param regionId 区域 ID
     */
    @JvmStatic
    fun routeProgressListener(regionId: Long): RegionDownloadProgressListener {
        return OfflineProgressCollector.routeProgressListener(regionId)
    }

    /**
     * Covers the route side only; the map side of the same region has its own clearMapProgress
     * call.
     */
    @JvmStatic
    fun clearRouteProgress(regionId: Long) {
        OfflineProgressCollector.clearRouteProgress(regionId)
    }

    /**
     * Takes the route-side download result; the map-side enqueue result for the same region goes
     * to updateMapEnqueue instead.
     */
    @JvmStatic
    fun updateRouteProgress(result: OfflineRegionDownloadResult) {
        OfflineProgressCollector.updateRouteProgress(result)
    }

    /**
     * Takes the route-side pause result only; map-side control results go through
     * updateMapControl.
     */
    @JvmStatic
    fun updateRoutePause(result: OfflineRegionPauseResult) {
        OfflineProgressCollector.updateRoutePause(result)
    }

    @JvmStatic
    fun updateMapEnqueue(result: MapTileDownloadEnqueueResult) {
        OfflineProgressCollector.updateMapEnqueue(result)
    }

    @JvmStatic
    fun updateMapControl(result: MapTileRegionControlResult) {
        OfflineProgressCollector.updateMapControl(result)
    }

    @JvmStatic
    fun clearMapProgress(regionId: Long) {
        OfflineProgressCollector.clearMapProgress(regionId)
    }

}
