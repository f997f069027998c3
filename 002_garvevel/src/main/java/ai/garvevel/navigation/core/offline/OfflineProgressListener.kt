package ai.garvevel.navigation.core.offline

/** 离线区域进度回调接口。 */
interface OfflineProgressListener {
    /**
     * 回调离线区域进度列表。
     *
     * @param progress 当前离线进度列表
     */
    fun onProgress(progress: List<OfflineRegionProgress>)
}
