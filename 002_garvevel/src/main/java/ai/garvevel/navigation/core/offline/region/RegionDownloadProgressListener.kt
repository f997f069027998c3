package ai.garvevel.navigation.core.offline.region

/**
 * Listener for region download progress.
 */
fun interface RegionDownloadProgressListener {
    /**
     * Called with each mapped snapshot; when built by fromNative, percent stays within 1–99.
     */
    fun onProgress(progress: RegionDownloadProgress)
}
