/*
 * Resumes a map tile region download and forwards a successful control result to the progress
 * observer. Any failure is returned inside the Result.
 */
package ai.garvevel.navigation.core.offline

import android.content.Context

internal suspend fun resumeRegionDownloadMapDeferred(context: Context, regionId: Long): Result<MapTileRegionControlResult> {
    return runCatching {
        MapTileOfflineDownload.resume(context, regionId)
    }.onSuccess { result ->
        OfflineProgressObserver.updateMapControl(result)
    }
}
