/*
 * Deletes an offline region's native data after cancelling any download of it that the coordinator
 * manages, keeping the region marked in the delete gate until the native call returns or throws.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.region.OfflineRegionDeleteResult

internal suspend fun OfflineNavigationEngine.deleteRegionDataOnce(
    regionId: Long
): OfflineRegionDeleteResult {
    // Stop a coordinator-managed download of this region before the native delete.
    downloadCoordinator?.let { coord ->
        if (coord.isLifecycleManaged(regionId)) {
            coord.cancelRegionDownload(regionId)
        }
    }
    regionDeleteGate.markDeleting(regionId)
    try {
        requireEngineReady()
        return try {
            OfflineRegionDeleteResult.fromJson(gateway.nativeDeleteRegionData(nativeHandle, regionId))
        } catch (e: NativeException) {
            throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
        }
    } finally {
        // Runs on success and on every exception, including a failed readiness check, so a delete
        // never leaves the region marked.
        regionDeleteGate.unmarkDeleting(regionId)
    }
}
