package ai.garvevel.navigation.core.offline

/**
 * Pauses the native download of [regionId] through the gateway.
 */
internal suspend fun OfflineNavigationEngine.pauseNativeRegionDownload(regionId: Long) {
    // Any value the gateway returns is dropped; this returns Unit.
    gateway.nativePauseRegionDownload(nativeHandle, regionId)
}
