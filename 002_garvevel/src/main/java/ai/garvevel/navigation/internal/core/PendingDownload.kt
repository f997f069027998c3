/*
 * Queued offline region download: the region id, the request time in milliseconds, the options, an
 * optional progress listener and a deferred that is completed with the download result.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.region.OfflineRegionDownloadOptions
import ai.garvevel.navigation.core.offline.region.OfflineRegionDownloadResult
import ai.garvevel.navigation.core.offline.region.RegionDownloadProgressListener
import kotlinx.coroutines.CompletableDeferred

internal data class PendingDownload(
    val regionId: Long,
    val requestTimestampMs: Long,
    val options: OfflineRegionDownloadOptions,
    val onProgress: RegionDownloadProgressListener?,
    val completion: CompletableDeferred<OfflineRegionDownloadResult>
)
