/*
 * Downloads one offline region by passing its id, request timestamp and optional progress listener
 * unchanged to executeDownloadInternal and returning its result.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.region.OfflineRegionDownloadResult
import ai.garvevel.navigation.core.offline.region.RegionDownloadProgressListener

internal suspend fun OfflineNavigationEngine.runRegionDownload(
    regionId: Long,
    requestTimestampMs: Long,
    onProgress: RegionDownloadProgressListener?
): OfflineRegionDownloadResult {
    return executeDownloadInternal(regionId, requestTimestampMs, onProgress)
}
