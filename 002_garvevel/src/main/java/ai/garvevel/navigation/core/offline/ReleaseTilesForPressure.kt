package ai.garvevel.navigation.core.offline

/**
 * Other levels return at once and leave the cache untouched.
 */
internal suspend fun OfflineNavigationEngine.releaseTilesForPressure(level: MemoryPressureLevel) {
    // Only aggressive pressure clears the tile cache.
    if (level == MemoryPressureLevel.Aggressive) {
        clearTileCache()
    }
}
