/*
 * Resumes a route region download through the SDK with a merged progress listener, keeping
 * failures in the Result.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.region.OfflineRegionDownloadResult
import ai.garvevel.navigation.core.offline.region.RegionDownloadProgressListener

private suspend fun resumeRouteDownload(
    sdk: OfflineNavigationSdk,
    regionId: Long,
    requestTimestampMs: Long,
    listener: RegionDownloadProgressListener?,
): Result<OfflineRegionDownloadResult?> =
    runCatching {
        // The caller's listener may be null; it is combined per region id before being handed to
        // the SDK.
        val mergedListener = OfflineNavigationAsync.mergedRouteProgressListener(regionId, listener)
        // A successful result may still be null, and that value is what reaches
        // updateRouteProgress.
        sdk.resumeRegionDownload(regionId, requestTimestampMs, mergedListener)
    }.onSuccess { OfflineProgressObserver.updateRouteProgress(it) }
