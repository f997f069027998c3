package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.region.OfflineRegionDownloadResult
import ai.garvevel.navigation.core.offline.region.OfflineRegionPauseResult
import ai.garvevel.navigation.core.offline.region.RegionDownloadProgressListener
import ai.garvevel.navigation.internal.core.OfflineProgressHub
import android.content.Context

/** 离线下载进度观察器门面，将调用转发给 OfflineProgressHub。 */
object OfflineProgressObserver {

    /**
     * 启动离线进度监听。
     *
     * @param provider SDK 提供器：
     * - 不可为 null
     */
    @JvmStatic
    fun start(context: Context, provider: OfflineSdkProvider) {
        // This object only forwards to OfflineProgressHub, and @JvmStatic lets Java call
        // each method as a static method.
        OfflineProgressHub.start(context, provider)
    }

    /** 停止离线进度监听。 */
    @JvmStatic
    fun stop() {
        OfflineProgressHub.stop()
    }

    /**
     * 添加离线进度监听器。
     *
     * @param listener 监听器：
     * - 不可为 null
     */
    @JvmStatic
    fun addListener(listener: OfflineProgressListener) {
        OfflineProgressHub.addListener(listener)
    }

    /**
     * 移除离线进度监听器。
     *
     * @param listener 监听器：
     * - 不可为 null
     */
    @JvmStatic
    fun removeListener(listener: OfflineProgressListener) {
        OfflineProgressHub.removeListener(listener)
    }

    /**
     * 获取指定区域的路线进度监听器。
     *
     * @param regionId 区域 ID
     */
    @JvmStatic
    fun routeProgressListener(regionId: Long): RegionDownloadProgressListener {
        return OfflineProgressHub.routeProgressListener(regionId)
    }

    /**
     * Covers the route side only; the map side of the same region has its own clearMapProgress
     * call.
     */
    @JvmStatic
    fun clearRouteProgress(regionId: Long) {
        OfflineProgressHub.clearRouteProgress(regionId)
    }

    /**
     * Takes the route-side download result; the map-side enqueue result for the same region goes
     * to updateMapEnqueue instead.
     */
    @JvmStatic
    fun updateRouteProgress(result: OfflineRegionDownloadResult) {
        OfflineProgressHub.updateRouteProgress(result)
    }

    /**
     * Takes the route-side pause result only; map-side control results go through
     * updateMapControl.
     */
    @JvmStatic
    fun updateRoutePause(result: OfflineRegionPauseResult) {
        OfflineProgressHub.updateRoutePause(result)
    }

    @JvmStatic
    fun updateMapEnqueue(result: MapTileDownloadEnqueueResult) {
        OfflineProgressHub.updateMapEnqueue(result)
    }

    @JvmStatic
    fun updateMapControl(result: MapTileRegionControlResult) {
        OfflineProgressHub.updateMapControl(result)
    }

    @JvmStatic
    fun clearMapProgress(regionId: Long) {
        OfflineProgressHub.clearMapProgress(regionId)
    }

}
