/*
 * Wraps the RegionalOffline client behind static entry points that map tile screens and workers
 * call to start, pause, resume, cancel and delete regional downloads, and to keep a local region
 * catalog. Every public operation first checks the Long region id, then calls requireInitialized,
 * which can start the client lazily, and then reads the client's installed regions and live
 * progress map to pick an action. Calls that change a download go through runOnMain, while new
 * downloads block on a coroutine. The server URL, catalog store and sync TTL are shared state
 * guarded by one lock, and catalog syncs are serialized by a mutex.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.maps.core.GarvevelMap
import ai.garvevel.maps.regionaloffline.release.client.DownloadAction
import ai.garvevel.maps.regionaloffline.release.client.OfflineCatalogItem
import ai.garvevel.maps.regionaloffline.release.client.OfflineDownloadState
import ai.garvevel.maps.regionaloffline.release.client.OfflineInstalledRegion
import ai.garvevel.maps.regionaloffline.release.client.RegionalOffline
import ai.garvevel.navigation.core.offline.region.RegionListSyncMode

import android.app.Application
import android.content.Context
import android.os.Bundle

import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Process-wide singleton, so initialization and the tracked download page are shared by every
 * caller in the app.
 */
internal object MapTileOfflineDownload {
    /**
     * Snapshot of the catalog settings taken under the lock, so one sync uses a matching key, TTL
     * and store even if initialize runs at the same time.
     */
    private data class RegionCatalogAccess(
        val sourceKey: String,
        val ttlSec: Int,
        val store: MapRegionCatalogStore
    )

    const val MAP_API_BASE = "https://tiles.example/navigation/maps"
    /**
     * Guards writes to tileServerUrl, listSyncTtlSec and regionCatalogStore, which the volatile
     * fields below also let other threads read without taking it.
     */
    private val lock = Any()
    /**
     * Lets only one syncRegionList run at a time, so two refreshes cannot interleave their writes
     * to the catalog store.
     */
    private val syncMutex = Mutex()

    @Volatile
    private var tileServerUrl: String? = null

    /**
     * Catalog freshness window in seconds. It defaults to 86400 (24 × 60 × 60) and is only
     * replaced by initialize, so lazy initialization through ensureInitialized keeps the default.
     */
    @Volatile
    private var listSyncTtlSec: Int = 24 * 60 * 60

    @Volatile
    private var regionCatalogStore: MapRegionCatalogStore? = null

    /**
     * Weak, so a destroyed activity or fragment held here can still be garbage collected.
     */
    @Volatile
    private var pageOwnerRef: WeakReference<LifecycleOwner>? = null

    @JvmStatic
    fun initialize(context: Context, server: String, listSyncTtlSec: Int) {
        // The server string is trimmed and then bounded below. An empty or whitespace-only value
        // fails the first require, and a value over 2048 characters fails the second.
        val normalizedServer = server.trim().trimEnd(*charArrayOf())
        require(normalizedServer.isNotEmpty()) { "Map tile server must not be blank" }
        require(normalizedServer.length <= 2048) { "Map tile server exceeds the 2048-character safety limit" }
        val applicationContext = context.asApplication()
        // The client is started before any state is recorded here, so a rejected server leaves
        // tileServerUrl and the store unchanged and throws IllegalStateException.
        check(RegionalOffline.initialize(applicationContext, normalizedServer)) {
            "RegionalOffline initialization failed or a different mapsBaseUrl is already active"
        }
        synchronized(lock) {
            tileServerUrl = normalizedServer
            this.listSyncTtlSec = listSyncTtlSec
            // The store is created once and kept on later calls, so calling initialize again only
            // updates the URL and TTL.
            if (regionCatalogStore == null) {
                regionCatalogStore = MapRegionCatalogStore(applicationContext)
            }
        }
    }

    @JvmStatic
    @WorkerThread
    fun listInstalledMapTileRegions(context: Context): List<OfflineInstalledRegion>? {
        // Any failure, including a missing initialization, yields null rather than an empty list,
        // so callers can tell "none installed" apart from "could not read".
        return runCatching {
            context.requireInitialized()
            RegionalOffline.listInstalledRegions()
        }.getOrNull()
    }

    @JvmStatic
    @MainThread
    fun beginDownloadPage(
        context: Context,
        owner: LifecycleOwner,
        savedInstanceState: Bundle? = null
    ) {
        // Beginning again for the same owner does nothing, which keeps configuration-driven repeat
        // calls from registering the page twice.
        if (pageOwnerRef?.get() === owner) return
        runCatching {
            context.requireInitialized()
            RegionalOffline.beginDownloadPage(owner, savedInstanceState)
        }.onSuccess {
            pageOwnerRef = WeakReference(owner)
        }
    }

    @JvmStatic
    @MainThread
    fun endDownloadPage(context: Context, owner: LifecycleOwner) {
        // Only the owner that began the page can end it. A call from any other owner is ignored.
        if (pageOwnerRef?.get() !== owner) return
        // A failure to end the page is swallowed, and the reference is still cleared below.
        runCatching {
            context.requireInitialized()
            RegionalOffline.endDownloadPage(owner)
        }
        // Checked again because the client call may have begun a page for another owner in the
        // meantime. A newer registration must not be wiped.
        if (pageOwnerRef?.get() === owner) {
            pageOwnerRef = null
        }
    }

    @JvmStatic
    @Deprecated("Use endDownloadPage(context, owner)")
    @MainThread
    fun endDownloadPage(context: Context) {
        // This variant never calls the client. It only clears the tracked owner, and only once
        // that owner's lifecycle is DESTROYED. A live owner, or one whose lifecycle cannot be
        // read, is left in place.
        val owner = pageOwnerRef?.get() ?: return
        if (!runCatching { owner.lifecycle.currentState == Lifecycle.State.DESTROYED }
                .getOrDefault(false)
        ) {
            return
        }
        pageOwnerRef = null
    }

    @JvmStatic
    fun isPreviewStylesCached(context: Context): Boolean = runCatching {
        context.requireInitialized()
        RegionalOffline.offlinePreviewResourceStatus().canBindOfflineMap
    }.getOrDefault(false)

    @JvmStatic
    @Deprecated("Regional tile paths are managed automatically by Maps SDK")
    fun registerPreviewPaths(
        context: Context,
        regionId: Long
    ): MapTilePreviewRegistrationResult {
        // Region ids must fit in 1..Int.MAX_VALUE, because the client takes Int ids. For example 0
        // or 2147483648 throws IllegalArgumentException.
        require(regionId in 1L..Int.MAX_VALUE.toLong()) {
            "Map tile preview requires regionId in Int range, got=$regionId"
        }
        context.requireInitialized()
        // The only real work left here is refreshing the map engine. The result always reports no
        // database paths.
        RegionalOffline.refreshEngineOnMapResume(context.applicationContext)
        return MapTilePreviewRegistrationResult(
            regionId = regionId,
            dbPaths = emptyList(),
            message = "regional tile path registration is managed by Maps SDK"
        )
    }

    @JvmStatic
    @Deprecated("Offline preview is managed automatically by Maps SDK")
    @MainThread
    fun enableCacheOnlyPreview(map: GarvevelMap): MapTileCacheOnlyPreviewResult =
        MapTileCacheOnlyPreviewResult(
            enabled = false,
            message = "offline preview is managed by Maps SDK"
        )

    @JvmStatic
    @Deprecated("Use focusPreviewRegion(context, map, regionId)")
    fun cameraHintForRegion(
        context: Context,
        regionId: Long
    ): MapTileDbCameraHintResult {
        require(regionId in 1L..Int.MAX_VALUE.toLong()) {
            "Map tile preview requires regionId in Int range, got=$regionId"
        }
        context.requireInitialized()
        // As in registerPreviewPaths, only the engine refresh happens. The hint always has an
        // empty list and a null third value.
        RegionalOffline.refreshEngineOnMapResume(context.applicationContext)
        return MapTileDbCameraHintResult(
            regionId,
            emptyList(),
            null,
            "camera positioning is managed by RegionalOffline.focusPreviewRegion"
        )
    }

    @JvmStatic
    @MainThread
    fun focusPreviewRegion(
        context: Context,
        map: GarvevelMap,
        regionId: Long
    ): Boolean {
        // Unlike the other entry points, an out-of-range id returns false here instead of
        // throwing, and so does any failure from initialization or the client.
        if (regionId !in 1L..Int.MAX_VALUE.toLong()) return false
        return runCatching {
            context.requireInitialized()
            RegionalOffline.focusPreviewRegion(map, regionId.toInt())
        }.getOrDefault(false)
    }

    @JvmStatic
    fun enqueue(
        context: Context,
        regionId: Long,
        clearBefore: Boolean = false
    ): MapTileDownloadEnqueueResult {
        // Argument and initialization errors throw, so callers of enqueue must handle
        // IllegalArgumentException and IllegalStateException.
        require(regionId in 1L..Int.MAX_VALUE.toLong()) {
            "Map tile download requires regionId in Int range, got=$regionId"
        }
        context.requireInitialized()
        val regionIdInt = regionId.toInt()

        // A fully installed region (allTarsOk) wins over any progress entry, so a region whose
        // progress entry is still stale is reported as completed.
        val installed = RegionalOffline.listInstalledRegions().find { it.regionId == regionIdInt }
        if (installed?.allTarsOk == true) {
            return MapTileDownloadEnqueueResult(
                regionId = regionId,
                action = MapTileDownloadEnqueueAction.ALREADY_COMPLETED,
                message = "map tiles already installed"
            )
        }

        // The progress map is read once, so the state used below can already be out of date by the
        // time the action runs.
        val currentProgress = RegionalOffline.downloadProgress.value[regionIdInt]
        val state = currentProgress?.state
        return when (state) {
            // A region with no progress entry, or a cancelled one, gets a new download. The
            // caller's thread blocks until the client accepts or rejects it, and a rejection is
            // rethrown with the region id in the message.
            null, OfflineDownloadState.CANCELLED -> {
                runBlocking<Unit> {
                    RegionalOffline.download(regionIdInt, clearBefore).getOrElse { error ->
                        throw IllegalStateException(
                            "enqueue map tile download failed for region=$regionId: ${error.message}",
                            error
                        )
                    }
                }
                MapTileDownloadEnqueueResult(
                    regionId = regionId,
                    action = MapTileDownloadEnqueueAction.ENQUEUED,
                    message = "map tile task enqueued"
                )
            }

            OfflineDownloadState.QUEUED,
            OfflineDownloadState.PREPARING_GLYPHS,
            OfflineDownloadState.PREPARING_OFFLINE_DISPLAY,
            OfflineDownloadState.DOWNLOADING_PACKAGE -> {
                MapTileDownloadEnqueueResult(
                    regionId = regionId,
                    action = MapTileDownloadEnqueueAction.ALREADY_IN_PROGRESS,
                    message = "map tile task already running: $state"
                )
            }

            // Paused and failed tasks are resumed rather than restarted. For example,
            // PAUSED_NETWORK sends RESUME on the main thread and reports RESUMED with that state
            // in the message.
            OfflineDownloadState.PAUSED_USER,
            OfflineDownloadState.PAUSED_NETWORK,
            OfflineDownloadState.FAILED_STORAGE,
            OfflineDownloadState.FAILED -> {
                runOnMain {
                    RegionalOffline.controlDownload(regionIdInt, DownloadAction.RESUME)
                }
                MapTileDownloadEnqueueResult(
                    regionId = regionId,
                    action = MapTileDownloadEnqueueAction.RESUMED,
                    message = "map tile task resumed from $state"
                )
            }

            OfflineDownloadState.COMPLETED -> {
                MapTileDownloadEnqueueResult(
                    regionId = regionId,
                    action = MapTileDownloadEnqueueAction.ALREADY_COMPLETED,
                    message = "map tiles already completed"
                )
            }
        }
    }

    @JvmStatic
    @WorkerThread
    fun fetchRegionList(context: Context): MapTileRegionListResult {
        // Reads only the local catalog store for the current server key and makes no network call.
        // syncRegionList is what fills the store.
        context.requireInitialized()
        val access = currentCatalogAccess()
        return access.store.readRegionList(access.sourceKey)
    }

    @JvmStatic
    fun pause(context: Context, regionId: Long): MapTileRegionControlResult {
        require(regionId in 1L..Int.MAX_VALUE.toLong()) {
            "Map tile operation requires regionId in Int range, got=$regionId"
        }
        context.requireInitialized()
        val regionIdInt = regionId.toInt()
        // With no progress entry there is nothing to pause, so NOT_FOUND is returned without
        // calling the client.
        val current = RegionalOffline.downloadProgress.value[regionIdInt]
            ?: return MapTileRegionControlResult(
                regionId = regionId,
                action = MapTileRegionControlAction.NOT_FOUND,
                message = "map tile task not found"
            )
        val state = current.state
        return when (state) {
            // Only the four running states send PAUSE. Every other state only reports a result and
            // leaves the task untouched.
            OfflineDownloadState.QUEUED,
            OfflineDownloadState.PREPARING_GLYPHS,
            OfflineDownloadState.PREPARING_OFFLINE_DISPLAY,
            OfflineDownloadState.DOWNLOADING_PACKAGE -> {
                runOnMain {
                    RegionalOffline.controlDownload(regionIdInt, DownloadAction.PAUSE)
                }
                MapTileRegionControlResult(
                    regionId = regionId,
                    action = MapTileRegionControlAction.PAUSED,
                    message = "map tile task paused from $state"
                )
            }

            OfflineDownloadState.PAUSED_USER,
            OfflineDownloadState.PAUSED_NETWORK -> {
                MapTileRegionControlResult(
                    regionId = regionId,
                    action = MapTileRegionControlAction.ALREADY_PAUSED,
                    message = "map tile task already paused: $state"
                )
            }

            // Failed and cancelled tasks also report NOT_FOUND, with the state named in the
            // message so callers can tell them apart from a missing task.
            OfflineDownloadState.FAILED_STORAGE,
            OfflineDownloadState.FAILED,
            OfflineDownloadState.CANCELLED -> {
                MapTileRegionControlResult(
                    regionId = regionId,
                    action = MapTileRegionControlAction.NOT_FOUND,
                    message = "map tile task not active: $state"
                )
            }

            OfflineDownloadState.COMPLETED -> {
                MapTileRegionControlResult(
                    regionId = regionId,
                    action = MapTileRegionControlAction.ALREADY_COMPLETED,
                    message = "map tiles already completed"
                )
            }
        }
    }

    @JvmStatic
    fun resume(context: Context, regionId: Long): MapTileRegionControlResult {
        require(regionId in 1L..Int.MAX_VALUE.toLong()) {
            "Map tile operation requires regionId in Int range, got=$regionId"
        }
        context.requireInitialized()
        val regionIdInt = regionId.toInt()

        // As in enqueue, a verified installation returns ALREADY_COMPLETED before the progress map
        // is read.
        val installed = RegionalOffline.listInstalledRegions().find { it.regionId == regionIdInt }
        if (installed?.allTarsOk == true) {
            return MapTileRegionControlResult(
                regionId = regionId,
                action = MapTileRegionControlAction.ALREADY_COMPLETED,
                message = "map tiles already completed"
            )
        }

        // With no task at all, resume behaves like enqueue without clearing and starts a fresh
        // download. The early return skips the when below.
        val currentProgress = RegionalOffline.downloadProgress.value[regionIdInt] ?: run {
            runBlocking<Unit> {
                RegionalOffline.download(regionIdInt, clearBeforeEnqueue = false).getOrElse { error ->
                    throw IllegalStateException(
                        "resume map tile download failed for region=$regionId: ${error.message}",
                        error
                    )
                }
            }
            return MapTileRegionControlResult(
                regionId = regionId,
                action = MapTileRegionControlAction.ENQUEUED,
                message = "map tile task enqueued"
            )
        }
        val state = currentProgress.state

        return when (state) {
            OfflineDownloadState.QUEUED,
            OfflineDownloadState.PREPARING_GLYPHS,
            OfflineDownloadState.PREPARING_OFFLINE_DISPLAY,
            OfflineDownloadState.DOWNLOADING_PACKAGE -> {
                MapTileRegionControlResult(
                    regionId = regionId,
                    action = MapTileRegionControlAction.ALREADY_IN_PROGRESS,
                    message = "map tile task already running: $state"
                )
            }

            OfflineDownloadState.PAUSED_USER,
            OfflineDownloadState.PAUSED_NETWORK,
            OfflineDownloadState.FAILED_STORAGE,
            OfflineDownloadState.FAILED -> {
                runOnMain {
                    RegionalOffline.controlDownload(regionIdInt, DownloadAction.RESUME)
                }
                MapTileRegionControlResult(
                    regionId = regionId,
                    action = MapTileRegionControlAction.RESUMED,
                    message = "map tile task resumed from $state"
                )
            }

            // A cancelled task cannot be resumed through controlDownload, so a new download is
            // started and ENQUEUED is reported.
            OfflineDownloadState.CANCELLED -> {
                runBlocking<Unit> {
                    RegionalOffline.download(regionIdInt, clearBeforeEnqueue = false).getOrElse { error ->
                        throw IllegalStateException(
                            "resume cancelled map tile task failed for region=$regionId: ${error.message}",
                            error
                        )
                    }
                }
                MapTileRegionControlResult(
                    regionId = regionId,
                    action = MapTileRegionControlAction.ENQUEUED,
                    message = "map tile task enqueued from cancelled state"
                )
            }

            OfflineDownloadState.COMPLETED -> {
                MapTileRegionControlResult(
                    regionId = regionId,
                    action = MapTileRegionControlAction.ALREADY_COMPLETED,
                    message = "map tiles already completed"
                )
            }
        }
    }

    @JvmStatic
    fun cancel(context: Context, regionId: Long): MapTileRegionControlResult {
        require(regionId in 1L..Int.MAX_VALUE.toLong()) {
            "Map tile operation requires regionId in Int range, got=$regionId"
        }
        context.requireInitialized()
        val regionIdInt = regionId.toInt()
        // Cancel needs an existing progress entry, but any state is accepted, including COMPLETED.
        // The message records the state the task was in before CANCEL was sent.
        val current = RegionalOffline.downloadProgress.value[regionIdInt]
            ?: return MapTileRegionControlResult(
                regionId = regionId,
                action = MapTileRegionControlAction.NOT_FOUND,
                message = "map tile task not found"
            )
        runOnMain {
            RegionalOffline.controlDownload(regionIdInt, DownloadAction.CANCEL)
        }
        return MapTileRegionControlResult(
            regionId = regionId,
            action = MapTileRegionControlAction.CANCELLED,
            message = "map tile task cancelled from ${current.state}"
        )
    }

    @JvmStatic
    fun delete(context: Context, regionId: Long): MapTileRegionControlResult {
        require(regionId in 1L..Int.MAX_VALUE.toLong()) {
            "Map tile operation requires regionId in Int range, got=$regionId"
        }
        context.requireInitialized()
        val regionIdInt = regionId.toInt()
        // Delete goes ahead if there is either a progress entry or an installed copy. Only when
        // both are absent does it return NOT_FOUND without calling the client.
        val hasTask = RegionalOffline.downloadProgress.value[regionIdInt] != null
        val exists = RegionalOffline.listInstalledRegions().any { it.regionId == regionIdInt }
        if (!hasTask && !exists) {
            return MapTileRegionControlResult(
                regionId = regionId,
                action = MapTileRegionControlAction.NOT_FOUND,
                message = "map tile region not found"
            )
        }
        runOnMain {
            RegionalOffline.controlDownload(regionIdInt, DownloadAction.DELETE)
        }
        return MapTileRegionControlResult(
            regionId = regionId,
            action = MapTileRegionControlAction.DELETED,
            message = "map tile region deleted"
        )
    }

    /** Runs [block] on the main dispatcher and blocks the caller until it completes. */
    private inline fun runOnMain(crossinline block: () -> Unit) {
        // On the main thread the immediate dispatcher runs the block in place. From a worker
        // thread the caller waits until the main looper has run it.
        runBlocking(Dispatchers.Main.immediate) {
            block()
        }
    }

    /**
     * The application context is preferred. The receiver itself is used only if it is an
     * Application, and anything else throws.
     */
    private fun Context.asApplication(): Application =
        applicationContext as? Application
            ?: this as? Application
            ?: throw IllegalStateException("RegionalOffline requires an Application context")

    /**
     * Initializes lazily where possible, so callers need not call initialize first as long as the
     * client accepts the default or recorded server.
     */
    private fun Context.requireInitialized() {
        if (ensureInitialized(this)) return
        throw IllegalStateException("RegionalOffline is not initialized")
    }

    internal fun ensureInitialized(context: Context): Boolean {
        // Reuses the server from initialize, or MAP_API_BASE if none was recorded. A false result
        // from the client leaves the stored URL and store untouched.
        val server = synchronized(lock) { tileServerUrl } ?: MAP_API_BASE
        val initialized = RegionalOffline.initialize(context.asApplication(), server)
        if (initialized) {
            synchronized(lock) {
                tileServerUrl = server.trim().trimEnd(*charArrayOf())
                if (regionCatalogStore == null) {
                    regionCatalogStore = MapRegionCatalogStore(context.asApplication())
                }
            }
        }
        return initialized
    }

    /**
     * Throws if the URL or the store is missing, which can happen only before initialize or
     * ensureInitialized has succeeded.
     */
    private fun currentCatalogAccess(): RegionCatalogAccess = synchronized(lock) {
        RegionCatalogAccess(
            sourceKey = "tomtom|${tileServerUrl ?: throw IllegalStateException("RegionalOffline is not initialized")}",
            ttlSec = listSyncTtlSec,
            store = regionCatalogStore
                ?: throw IllegalStateException("Map region catalog cache is not initialized")
        )
    }

    internal suspend fun syncRegionList(
        context: Context,
        syncMode: RegionListSyncMode
    ): MapTileRegionListSyncResult {
        // Waits on the mutex rather than skipping, so a second caller runs after the first and, in
        // AUTO mode, usually finds the cache fresh.
        syncMutex.withLock {
            context.requireInitialized()
            val access = currentCatalogAccess()
            // Only AUTO may use a cache that is still within its TTL. Any other mode always goes
            // to the client.
            if (syncMode == RegionListSyncMode.AUTO &&
                access.store.isFresh(access.sourceKey, access.ttlSec)
            ) {
                return access.store.cachedSyncResult(access.sourceKey)
            }
            return RegionalOffline.fetchRegionList().fold(
                onSuccess = { rows ->
                    try {
                        require(rows.size <= 20_000) {
                            "Map region catalog exceeds the 20000-row safety limit"
                        }
                        access.store.replaceRegions(
                            access.sourceKey,
                            rows.map { it.toRegionListItem() }
                        )
                    } catch (error: Exception) {
                        // The failure is recorded on a best-effort basis, so an error while
                        // recording it cannot hide the original exception.
                        runCatching { access.store.recordSyncFailure(access.sourceKey) }
                        throw error
                    }
                },
                onFailure = { error ->
                    if (error is CancellationException) throw error
                    runCatching { access.store.recordSyncFailure(access.sourceKey) }
                    throw IllegalStateException(
                        "sync map tile region catalog failed: ${error.message ?: error.javaClass.simpleName}",
                        error
                    )
                }
            )
        }
    }

    /**
     * Copies the catalog fields one to one, renaming totalSize to totalSizeBytes.
     */
    private fun OfflineCatalogItem.toRegionListItem(): MapTileRegionListItem {
        return MapTileRegionListItem(
            regionId = regionId,
            name = name,
            adminL0 = adminL0,
            adminL1 = adminL1,
            adminL3 = adminL3,
            version = version,
            totalSizeBytes = totalSize,
            tileCount = tileCount,
            timestamp = timestamp
        )
    }
}
