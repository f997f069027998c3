/*
 * Turns each emitted map of live download progress into per-region subtask progress and hands it
 * to OfflineProgressHub. Regions already installed form the base, marked completed at 100 percent
 * or partial at 0, and live entries with the same region id then overwrite them, so an active
 * download's state wins over the installed one. The merged map replaces the hub's
 * fallbackProgress, and publishRegionStates runs in the same block under the hub's lock.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.maps.regionaloffline.release.client.OfflineDownloadProgress
import ai.garvevel.maps.regionaloffline.release.client.OfflineDownloadState
import ai.garvevel.maps.regionaloffline.release.client.RegionalOffline
import ai.garvevel.navigation.core.offline.OfflineSubtaskProgress
import ai.garvevel.navigation.core.offline.OfflineTaskState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class OfflineProgressCollector(
    scope: CoroutineScope,
) : FlowCollector<Map<Int, OfflineDownloadProgress>> {

    override suspend fun emit(value: Map<Int, OfflineDownloadProgress>) {
        // If listing installed regions throws, the collector carries on with only the live
        // progress instead of failing the collecting flow.
        val installedRegions = runCatching { RegionalOffline.listInstalledRegions() }
            .getOrElse { emptyList() }
        // Insertion order puts installed regions first in listing order; an overwritten key keeps
        // its place, and regions known only from live progress are appended after.
        val merged = LinkedHashMap<Long, OfflineSubtaskProgress>()
        installedRegions.forEach { region ->
            merged[region.regionId.toLong()] = if (region.allTarsOk) {
                OfflineSubtaskProgress(
                    state = OfflineTaskState.COMPLETED,
                    percent = 100,
                    downloaded = region.totalBytes,
                    total = region.totalBytes,
                    message = "installed",
                )
            } else {
                OfflineSubtaskProgress(
                    state = OfflineTaskState.PARTIAL,
                    percent = 0,
                    downloaded = null,
                    total = region.totalBytes,
                    message = "partially installed",
                )
            }
        }

        value.forEach { (regionId, progress) ->
            val regionKey = regionId.toLong()
            merged[regionKey] = OfflineSubtaskProgress(
                state = when (progress.state) {
                    OfflineDownloadState.QUEUED -> OfflineTaskState.QUEUED
                    OfflineDownloadState.PREPARING_GLYPHS,
                    OfflineDownloadState.PREPARING_OFFLINE_DISPLAY,
                    OfflineDownloadState.DOWNLOADING_PACKAGE -> OfflineTaskState.RUNNING
                    OfflineDownloadState.PAUSED_USER,
                    OfflineDownloadState.PAUSED_NETWORK -> OfflineTaskState.PAUSED
                    OfflineDownloadState.FAILED_STORAGE,
                    OfflineDownloadState.FAILED,
                    OfflineDownloadState.CANCELLED -> OfflineTaskState.FAILED
                    OfflineDownloadState.COMPLETED -> OfflineTaskState.COMPLETED
                },
                percent = progress.percent.coerceIn(0, 100),
                downloaded = progress.downloadedBytes.takeIf { progress.totalBytes > 0L },
                total = progress.totalBytes.takeIf { it > 0L },
                message = progress.currentPackageName,
                error = progress.errorMessage,
            )
        }

        // Replacing the map and publishing inside one lock means any other code holding this lock
        // sees either the old state or the new map already published.
        synchronized(OfflineProgressHub.lock) {
            OfflineProgressHub.fallbackProgress = merged
            OfflineProgressHub.publishRegionStates()
        }
    }
}
