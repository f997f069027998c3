/*
 * Keeps the download progress of every offline region in two halves, route data and map tiles,
 * and hands the merged list to the registered OfflineProgressListeners each time a half changes.
 * Route progress comes from the engine's download listeners and results; map progress comes from
 * the map tile enqueue/control results and, once started, from the map SDK's live download flow,
 * which OfflineProgressCollector turns into fallbackProgress. Listeners are called on the thread
 * that reported the change, in regionId order.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.maps.regionaloffline.release.client.RegionalOffline
import ai.garvevel.navigation.core.offline.MapTileDownloadEnqueueAction
import ai.garvevel.navigation.core.offline.MapTileDownloadEnqueueResult
import ai.garvevel.navigation.core.offline.MapTileRegionControlAction
import ai.garvevel.navigation.core.offline.MapTileRegionControlResult
import ai.garvevel.navigation.core.offline.OfflineProgressListener
import ai.garvevel.navigation.core.offline.OfflineRegionProgress
import ai.garvevel.navigation.core.offline.OfflineSdkProvider
import ai.garvevel.navigation.core.offline.OfflineSubtaskProgress
import ai.garvevel.navigation.core.offline.OfflineTaskState
import ai.garvevel.navigation.core.offline.region.OfflineRegionDownloadResult
import ai.garvevel.navigation.core.offline.region.OfflineRegionPauseResult
import ai.garvevel.navigation.core.offline.region.RegionDownloadProgressListener
import ai.garvevel.navigation.core.offline.region.RegionDownloadStatus

import android.content.Context

import java.util.concurrent.CopyOnWriteArraySet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Each write goes through a method that takes lock, changes one map and then calls
 * publishRegionStates, which rebuilds the whole list rather than sending only the changed region.
 * start launches one IO coroutine that first seeds the route half from the SDK's region catalog
 * and then follows the map SDK's download flow until stop cancels it. A start after stop launches
 * a fresh coroutine. stop leaves the maps as they are, and addListener publishes nothing, so a new
 * listener gets the list only with the next change.
 */
internal object OfflineProgressHub {
    /** Guards every progress map; publishRegionStates runs under it. */
    val lock = Any()

    /** Map tile progress from the map SDK's live download flow, keyed by region id. */
    var fallbackProgress: Map<Long, OfflineSubtaskProgress> = emptyMap()

    /**
     * Keyed by region id; each entry keeps the progress and the time it was recorded.
     * LinkedHashMap is not thread-safe, which is why every access here holds lock.
     */
    private val routeProgress = LinkedHashMap<Long, DirectRouteProgress>()
    private val mapProgress = LinkedHashMap<Long, DirectMapProgress>()
    /**
     * A copy-on-write set lets listeners be added or removed without lock while a publish is
     * iterating; adding the same listener twice keeps one entry.
     */
    private val listeners = CopyOnWriteArraySet<OfflineProgressListener>()
    /**
     * SupervisorJob keeps the scope usable after a failed collect coroutine, so a later start can
     * launch again.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var collectJob: Job? = null

    /**
     * Starts following the map SDK's downloads (once) and adds the route regions the current SDK
     * already holds, downloaded or partial, to the route half.
     */
    fun start(context: Context, provider: OfflineSdkProvider) {
        synchronized(lock) {
            // Makes start a no-op while collection runs; once the job is cancelled or has ended,
            // the next call starts over.
            if (collectJob?.isActive == true) return
            collectJob = scope.launch {
                // Seeding comes first because collect does not return until the flow ends, so
                // anything placed after it would wait for that.
                seedRouteProgress(provider)
                RegionalOffline.downloadProgress.collect(OfflineProgressCollector(this))
            }
        }
    }

    fun stop() {
        synchronized(lock) {
            // Clearing the reference lets the next start launch; recorded progress and listeners
            // are kept.
            collectJob?.cancel()
            collectJob = null
        }
    }

    fun addListener(listener: OfflineProgressListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: OfflineProgressListener) {
        listeners.remove(listener)
    }

    /** Listener for the engine's native download progress of [regionId]. */
    fun progressListenerFor(regionId: Long): RegionDownloadProgressListener =
        RegionDownloadProgressListener { progress ->
            putRoute(
                regionId,
                OfflineSubtaskProgress(
                    state = OfflineTaskState.RUNNING,
                    percent = progress.percent,
                    downloaded = progress.tilesDone.toLong(),
                    total = progress.tilesTotal.toLong(),
                    message = progress.activity.name.lowercase(),
                ),
            )
        }

    fun routeProgressListener(regionId: Long): RegionDownloadProgressListener = progressListenerFor(regionId)

    /** Records the outcome of a finished (or interrupted) route download. */
    fun updateRouteProgress(result: OfflineRegionDownloadResult) {
        // Long arithmetic before dividing avoids overflow, e.g. 30 of 120 tiles gives 3000 / 120 =
        // 25. With no tile total, only a COMPLETE status counts as 100.
        val percent = if (result.tilesTotal > 0L) {
            (result.tilesDone * 100L / result.tilesTotal).toInt()
        } else if (result.downloadStatus == RegionDownloadStatus.COMPLETE) {
            100
        } else {
            0
        }
        // Priority: a nonzero error code wins, then an interrupt with reason "pause", then any
        // other interrupt (read as NOT_STARTED even if the status says DOWNLOADING), and only then
        // the download status.
        val state = when {
            result.errorCode != 0 -> OfflineTaskState.FAILED
            result.interrupted && result.interruptReason == "pause" -> OfflineTaskState.PAUSED
            result.interrupted -> OfflineTaskState.NOT_STARTED
            else -> when (result.downloadStatus) {
                RegionDownloadStatus.COMPLETE -> OfflineTaskState.COMPLETED
                RegionDownloadStatus.DOWNLOADING -> OfflineTaskState.RUNNING
                RegionDownloadStatus.PAUSED -> OfflineTaskState.PAUSED
                RegionDownloadStatus.PARTIAL -> OfflineTaskState.PARTIAL
                RegionDownloadStatus.FAILED -> OfflineTaskState.FAILED
                RegionDownloadStatus.IDLE,
                RegionDownloadStatus.UNKNOWN -> OfflineTaskState.NOT_STARTED
            }
        }
        putRoute(
            result.regionId,
            OfflineSubtaskProgress(
                state = state,
                percent = percent,
                downloaded = result.tilesDone,
                total = result.tilesTotal,
                message = result.downloadStatus.raw,
                error = result.errorCode.takeIf { it != 0 }?.let { "error_code=$it" },
            ),
        )
    }

    /** A successful route pause marks the region's route half PAUSED. */
    fun onRegionPaused(result: OfflineRegionPauseResult) {
        // A failed pause leaves the recorded state alone and publishes nothing.
        if (result.errorCode != 0) return
        synchronized(lock) {
            val current = routeProgress[result.regionId]?.progress
            // Copying keeps the earlier percent and tile counts; a region with no route entry yet
            // starts as PAUSED at 0%.
            routeProgress[result.regionId] = DirectRouteProgress(
                current?.copy(state = OfflineTaskState.PAUSED)
                    ?: OfflineSubtaskProgress(state = OfflineTaskState.PAUSED, percent = 0),
                System.currentTimeMillis(),
            )
            publishRegionStates()
        }
    }

    fun updateRoutePause(result: OfflineRegionPauseResult) = onRegionPaused(result)

    fun clearRouteProgress(regionId: Long) {
        synchronized(lock) {
            // If the region has no map half either, it disappears from the next published list.
            routeProgress.remove(regionId)
            publishRegionStates()
        }
    }

    fun updateMapEnqueue(result: MapTileDownloadEnqueueResult) {
        // The when has no else, so a new enqueue action must be mapped here before this compiles.
        val state = when (result.action) {
            MapTileDownloadEnqueueAction.ENQUEUED,
            MapTileDownloadEnqueueAction.RESUMED -> OfflineTaskState.QUEUED
            MapTileDownloadEnqueueAction.ALREADY_IN_PROGRESS -> OfflineTaskState.RUNNING
            MapTileDownloadEnqueueAction.ALREADY_COMPLETED -> OfflineTaskState.COMPLETED
        }
        putMap(result.regionId, state, result.message)
    }

    /** Cancelled, deleted and unknown regions drop their map half. */
    fun updateMapControl(result: MapTileRegionControlResult) {
        // null marks the actions after which the region has no map download to show.
        val state = when (result.action) {
            MapTileRegionControlAction.PAUSED,
            MapTileRegionControlAction.ALREADY_PAUSED -> OfflineTaskState.PAUSED
            MapTileRegionControlAction.RESUMED,
            MapTileRegionControlAction.ENQUEUED -> OfflineTaskState.QUEUED
            MapTileRegionControlAction.ALREADY_IN_PROGRESS -> OfflineTaskState.RUNNING
            MapTileRegionControlAction.ALREADY_COMPLETED -> OfflineTaskState.COMPLETED
            MapTileRegionControlAction.CANCELLED,
            MapTileRegionControlAction.DELETED,
            MapTileRegionControlAction.NOT_FOUND -> null
        }
        if (state == null) {
            clearMapProgress(result.regionId)
        } else {
            putMap(result.regionId, state, result.message)
        }
    }

    fun clearMapProgress(regionId: Long) {
        synchronized(lock) {
            mapProgress.remove(regionId)
            // The live-flow entry must go too, because publishRegionStates prefers it and would
            // otherwise keep showing the map half.
            fallbackProgress = fallbackProgress - regionId
            publishRegionStates()
        }
    }

    /**
     * Sends the merged list to every listener. The live map flow wins over the map control
     * results, which only stand in until the flow reports the region. Call with [lock] held.
     */
    fun publishRegionStates() {
        // Union of the ids in all three maps; the sorted set removes duplicates and orders ids
        // ascending.
        val ids = (routeProgress.keys + mapProgress.keys + fallbackProgress.keys).toSortedSet()
        val regions = ids.map { regionId ->
            val route = routeProgress[regionId]?.progress
            // The live flow's entry wins; the enqueue/control state is used only while the flow
            // has none for this region.
            val map = fallbackProgress[regionId] ?: mapProgress[regionId]?.progress
            val present = listOfNotNull(route, map)
            // overallPercent is the integer mean of the halves present, e.g. route 40 and map 75
            // give 115 / 2 = 57.
            OfflineRegionProgress(
                regionId = regionId,
                routeNetwork = route,
                mapTile = map,
                overallState = overallState(present.map { it.state }),
                overallPercent = present.sumOf { it.safePercent } / present.size,
            )
        }
        // Listeners run while lock is held, so a slow listener delays every other update; a
        // listener calling back into the hub on the same thread re-enters, since synchronized is
        // reentrant.
        listeners.forEach { it.onProgress(regions) }
    }

    /**
     * Checked in order, so one FAILED half makes the region FAILED whatever the other says.
     * COMPLETED with PAUSED gives PAUSED, COMPLETED with NOT_STARTED gives PARTIAL, and an empty
     * list gives NOT_STARTED.
     */
    private fun overallState(states: List<OfflineTaskState>): OfflineTaskState = when {
        OfflineTaskState.FAILED in states -> OfflineTaskState.FAILED
        OfflineTaskState.RUNNING in states -> OfflineTaskState.RUNNING
        OfflineTaskState.QUEUED in states -> OfflineTaskState.QUEUED
        OfflineTaskState.PAUSED in states -> OfflineTaskState.PAUSED
        states.isNotEmpty() && states.all { it == OfflineTaskState.COMPLETED } -> OfflineTaskState.COMPLETED
        OfflineTaskState.COMPLETED in states || OfflineTaskState.PARTIAL in states -> OfflineTaskState.PARTIAL
        else -> OfflineTaskState.NOT_STARTED
    }

    private fun putRoute(regionId: Long, progress: OfflineSubtaskProgress) {
        synchronized(lock) {
            routeProgress[regionId] = DirectRouteProgress(progress, System.currentTimeMillis())
            publishRegionStates()
        }
    }

    private fun putMap(regionId: Long, state: OfflineTaskState, message: String) {
        synchronized(lock) {
            // Enqueue and control results carry no percent, so the last known one is kept;
            // COMPLETED forces 100 and a new region starts at 0.
            val percent = if (state == OfflineTaskState.COMPLETED) 100 else mapProgress[regionId]?.progress?.percent ?: 0
            mapProgress[regionId] = DirectMapProgress(
                OfflineSubtaskProgress(state = state, percent = percent, message = message),
                System.currentTimeMillis(),
            )
            publishRegionStates()
        }
    }

    private suspend fun seedRouteProgress(provider: OfflineSdkProvider) {
        // A null SDK or a failed listing ends only the seeding; collection of the map flow still
        // starts afterwards.
        val catalog = runCatching { provider.currentSdk()?.listRegions(null) }.getOrNull() ?: return
        synchronized(lock) {
            // Regions that already have route progress are skipped, so live updates recorded
            // before seeding finished are not overwritten by catalog data.
            catalog.leaves
                .filter { (it.isDownloaded || it.isPartial) && !routeProgress.containsKey(it.regionId) }
                .forEach { leaf ->
                    val state = if (leaf.isDownloaded) OfflineTaskState.COMPLETED else OfflineTaskState.PARTIAL
                    // A partial region with 45 of 60 tiles gives 4500 / 60 = 75.
                    val percent = if (leaf.isDownloaded) 100 else if (leaf.tilesTotal > 0L) (leaf.tilesDone * 100L / leaf.tilesTotal).toInt() else 0
                    routeProgress[leaf.regionId] = DirectRouteProgress(
                        OfflineSubtaskProgress(state, percent, leaf.tilesDone, leaf.tilesTotal, leaf.downloadStatus.raw),
                        System.currentTimeMillis(),
                    )
                }
            // Publishes even when no region was added, so listeners get the map half and any
            // earlier entries once seeding finishes.
            publishRegionStates()
        }
    }
}
