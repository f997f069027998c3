package ai.garvevel.navigation.core.offline

/**
 * Cancels the native download of [regionId] through the gateway.
 */
internal suspend fun OfflineNavigationEngine.cancelNativeRegionDownload(regionId: Long) {
    // Any value the gateway returns is dropped; callers see only thrown errors.
    gateway.nativeCancelRegionDownload(nativeHandle, regionId)
}
