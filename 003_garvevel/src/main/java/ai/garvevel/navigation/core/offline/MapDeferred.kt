/*
 * Resumes a region's map tile download, keeping failures in the Result and reporting successful
 * control results to OfflineProgressObserver.
 */
package ai.garvevel.navigation.core.offline

import android.content.Context

private fun resumeMapDownload(
    context: Context,
    regionId: Long,
): Result<MapTileRegionControlResult> =
    runCatching { MapTileOfflineDownload.resume(context, regionId) }
        .onSuccess { OfflineProgressObserver.updateMapControl(it) }
