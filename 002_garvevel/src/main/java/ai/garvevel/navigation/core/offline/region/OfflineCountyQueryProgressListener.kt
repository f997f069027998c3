package ai.garvevel.navigation.core.offline.region

/**
 * Listener for offline county query progress.
 */
fun interface OfflineCountyQueryProgressListener {
    /**
     * Called with the current query progress.
     *
     * @param progress current phase progress payload.
     */
    fun onProgress(progress: OfflineCountyQueryProgress)
}
