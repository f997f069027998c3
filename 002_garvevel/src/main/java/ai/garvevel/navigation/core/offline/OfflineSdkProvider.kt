package ai.garvevel.navigation.core.offline

/** Supplies the current offline navigation SDK, if any. */
interface OfflineSdkProvider {
  /**
   * Returns null when no offline SDK is available, so callers must handle that case.
   */
  fun currentSdk(): OfflineNavigationSdk?
}
