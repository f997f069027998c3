/*
 * Runs blocking offline-navigation SDK calls and map-tile download calls on a background IO
 * coroutine and reports each result through an NBNavigationTaskCallback on the main thread. Every
 * public method follows the same path: an optional network precheck, the work wrapped in
 * runCatching, optional bookkeeping in OfflineProgressObserver, and then a posted success or
 * error. The combined operations, such as downloadRegionData, pauseRegionDownload and
 * deleteRegionAllData, drive both the route data and the map tiles for one region id and merge the
 * two results into one value. The object keeps no SDK reference of its own, so callers pass the
 * sdk on every call; its own state is only the main-thread handler and the coroutine scope.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.maps.Garvevel
import ai.garvevel.navigation.core.offline.region.OfflineRegionBoundary
import ai.garvevel.navigation.core.offline.region.OfflineRegionCatalog
import ai.garvevel.navigation.core.offline.region.OfflineRegionCountriesResult
import ai.garvevel.navigation.core.offline.region.OfflineRegionDeleteResult
import ai.garvevel.navigation.core.offline.region.OfflineRegionDetailSummary
import ai.garvevel.navigation.core.offline.region.OfflineRegionDownloadResult
import ai.garvevel.navigation.core.offline.region.OfflineRegionLeaf
import ai.garvevel.navigation.core.offline.region.OfflineRegionListSyncResult
import ai.garvevel.navigation.core.offline.region.RegionDownloadProgressListener
import ai.garvevel.navigation.core.offline.region.RegionListSyncMode

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Static async offline APIs aligned with {@link NBNavigationTaskCallback} results, delivered on the main thread.
 * The application context is taken from Garvevel; there is no separate caller-supplied context parameter.
 */
object OfflineNavigationAsync {

    /**
     * Bound to the main looper, so every success and error callback runs on the main thread after
     * whatever that thread is currently doing.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * All work runs here on the IO dispatcher. The SupervisorJob keeps one failed task from
     * cancelling the scope or the other tasks in flight. Nothing in this object cancels the scope,
     * so launched work outlives the caller.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Passes the application context and config to sdk.initialize on a background thread and
     * reports null as the success value, because the callback is typed Void. Nothing here stops
     * other methods from being called before this one completes.
     */
    @JvmStatic
    fun initialize(
        sdk: OfflineNavigationSdk,
        config: OfflineInitializeConfig,
        callback: NBNavigationTaskCallback<Void>
    ) {
        scope.launch {
            runCatching {
                sdk.initialize(Garvevel.getApplicationContext(), config)
            }.onSuccess {
                dispatchVoidSuccess(callback)
            }.onFailure { throwable ->
                dispatchError(callback, throwable)
            }
        }
    }

    /**
     * Requires an active internet-capable network but applies no download policy. Without such a
     * network, the precheck error is delivered and the SDK is never called.
     */
    @JvmStatic
    fun syncRegionList(
        sdk: OfflineNavigationSdk,
        syncMode: RegionListSyncMode,
        callback: NBNavigationTaskCallback<OfflineRegionListSyncResult>
    ) {
        scope.launch {
            validateActiveNetworkBeforeSdkCall("syncRegionList")?.let { throwable ->
                dispatchError(callback, throwable)
                // return@launch ends only this coroutine, so a failed precheck yields a single
                // error callback and no SDK call.
                return@launch
            }
            runCatching {
                sdk.syncRegionList(syncMode)
            }.onSuccess { result ->
                dispatchSuccess(callback, result)
            }.onFailure { throwable ->
                dispatchError(callback, throwable)
            }
        }
    }

    /**
     * Makes no network precheck, so any connectivity failure comes from the SDK itself and is
     * mapped by dispatchError.
     */
    @JvmStatic
    fun listRegionCountries(
        sdk: OfflineNavigationSdk,
        callback: NBNavigationTaskCallback<OfflineRegionCountriesResult>
    ) {
        scope.launch {
            runCatching {
                sdk.listRegionCountries()
            }.onSuccess { result ->
                dispatchSuccess(callback, result)
            }.onFailure { throwable ->
                dispatchError(callback, throwable)
            }
        }
    }

    /**
     * countries is forwarded unchanged, including null; fetchRegionLists also calls the SDK with
     * null.
     */
    @JvmStatic
    fun listRegions(
        sdk: OfflineNavigationSdk,
        countries: List<String>?,
        callback: NBNavigationTaskCallback<OfflineRegionCatalog>
    ) {
        scope.launch {
            runCatching {
                sdk.listRegions(countries)
            }.onSuccess { result ->
                dispatchSuccess(callback, result)
            }.onFailure { throwable ->
                dispatchError(callback, throwable)
            }
        }
    }

    /**
     * Checks connectivity and the download policy, then runs the route download. Its listener
     * feeds OfflineProgressObserver and also the caller's onProgress when one is given. The final
     * result is recorded in the observer before the callback is posted.
     */
    @JvmStatic
    fun downloadRegion(
        sdk: OfflineNavigationSdk,
        regionId: Long,
        requestTimestampMs: Long,
        policy: OfflineDownloadNetworkPolicy,
        onProgress: RegionDownloadProgressListener?,
        callback: NBNavigationTaskCallback<OfflineRegionDownloadResult>
    ) {
        scope.launch {
            // The action name only labels the message of the precheck error.
            validateDownloadNetworkBeforeSdkCall("prefetchRegionTiles", policy)?.let { throwable ->
                dispatchError(callback, throwable)
                return@launch
            }
            runCatching {
                sdk.downloadRegion(
                    regionId, requestTimestampMs,
                    mergedRouteProgressListener(regionId, onProgress)
                )
            }.onSuccess { result ->
                OfflineProgressObserver.updateRouteProgress(result)
                dispatchSuccess(callback, result)
            }.onFailure { throwable ->
                dispatchError(callback, throwable)
            }
        }
    }

    /**
     * Pauses the route download first and the map tiles second, recording each result in the
     * observer. If the route pause fails, the map tiles are not touched. If the map pause fails,
     * the route download stays paused while the callback receives only the error.
     */
    @JvmStatic
    fun pauseRegionDownload(
        sdk: OfflineNavigationSdk,
        regionId: Long,
        callback: NBNavigationTaskCallback<OfflineRegionPauseData>
    ) {
        scope.launch {
            // Fetched once on the IO thread and reused for the map-tile call.
            val appContext: Context = Garvevel.getApplicationContext()
            runCatching {
                sdk.pauseRegionDownload(regionId)
            }.onSuccess { routeResult ->
                OfflineProgressObserver.updateRoutePause(routeResult)
                runCatching {
                    MapTileOfflineDownload.pause(appContext, regionId)
                }.onSuccess { mapResult ->
                    OfflineProgressObserver.updateMapControl(mapResult)
                    dispatchSuccess(callback, OfflineRegionPauseData(regionId, routeResult, mapResult))
                }.onFailure { throwable ->
                    dispatchError(callback, throwable)
                }
            }.onFailure { throwable ->
                dispatchError(callback, throwable)
            }
        }
    }

    /**
     * Enqueues the map tiles first, then runs the route download, and returns both in one
     * OfflineRegionDownloadData. If the enqueue throws, the error is dispatched and the route
     * download never starts. If the route download fails after a successful enqueue, the enqueued
     * map work is left in place and only the error reaches the caller. Progress goes only to
     * OfflineProgressObserver, because this method takes no external listener.
     */
    @JvmStatic
    fun downloadRegionData(
        sdk: OfflineNavigationSdk,
        regionId: Long,
        requestTimestampMs: Long,
        policy: OfflineDownloadNetworkPolicy,
        callback: NBNavigationTaskCallback<OfflineRegionDownloadData>
    ) {
        scope.launch {
            validateDownloadNetworkBeforeSdkCall("downloadRegion", policy)?.let { throwable ->
                dispatchError(callback, throwable)
                return@launch
            }
            val appContext: Context = Garvevel.getApplicationContext()
            // getOrElse with return@launch both reports the failure and leaves the coroutine, so
            // the code below runs only with a successful enqueue result.
            val mapEnqueue = runCatching {
                MapTileOfflineDownload.enqueue(appContext, regionId)
            }.getOrElse { throwable ->
                dispatchError(callback, throwable)
                return@launch
            }
            // Recorded before the route download starts, so observers see the map enqueue while
            // the route download is still running.
            OfflineProgressObserver.updateMapEnqueue(mapEnqueue)
            runCatching {
                sdk.downloadRegion(
                    regionId,
                    requestTimestampMs,
                    OfflineProgressObserver.routeProgressListener(regionId)
                )
            }.onSuccess { routeResult ->
                OfflineProgressObserver.updateRouteProgress(routeResult)
                dispatchSuccess(
                    callback,
                    OfflineRegionDownloadData(regionId, routeResult, mapEnqueue)
                )
            }.onFailure { throwable ->
                dispatchError(callback, throwable)
            }
        }
    }

    /**
     * Resuming the route side means calling downloadRegion again with the new timestamp; the map
     * side calls MapTileOfflineDownload.resume. The two run concurrently as child coroutines of
     * this launch, both on the IO dispatcher.
     */
    @JvmStatic
    fun resumeRegionDownload(
        sdk: OfflineNavigationSdk,
        regionId: Long,
        requestTimestampMs: Long,
        policy: OfflineDownloadNetworkPolicy,
        onProgress: RegionDownloadProgressListener?,
        callback: NBNavigationTaskCallback<OfflineRegionResumeData>
    ) {
        scope.launch {
            validateDownloadNetworkBeforeSdkCall("resumeRegionDownload", policy)?.let { throwable ->
                dispatchError(callback, throwable)
                return@launch
            }
            val appContext: Context = Garvevel.getApplicationContext()
            // runCatching inside async means neither child throws. Failures come back as Result
            // values and never cancel the sibling coroutine.
            val routeDeferred = async {
                runCatching {
                    sdk.downloadRegion(
                        regionId,
                        requestTimestampMs,
                        mergedRouteProgressListener(regionId, onProgress)
                    )
                }
            }
            val mapDeferred = async {
                runCatching {
                    MapTileOfflineDownload.resume(appContext, regionId)
                }
            }

            // The route result is checked first. If it failed, only that error is reported and the
            // map result is never examined, even when the map resume also failed.
            val route = routeDeferred.await().getOrElse { throwable ->
                dispatchError(callback, throwable)
                return@launch
            }

            // A map failure is reported as the error even though the route download already
            // succeeded. The caller gets OfflineRegionResumeData only when both sides succeed.
            mapDeferred.await().onSuccess { map ->
                dispatchSuccess(callback, OfflineRegionResumeData(regionId, route, map))
            }.onFailure { throwable ->
                if (!routeDeferred.isCompleted) {
                    routeDeferred.cancel()
                }
                dispatchError(callback, throwable)
            }
        }
    }

    /**
     * Cancels the route download, clears its progress entry in the observer, then cancels the map
     * tiles and records that control result. The map cancel runs only after the route cancel
     * succeeds, so a route failure skips it entirely.
     */
    @JvmStatic
    fun cancelRegionDownload(
        sdk: OfflineNavigationSdk,
        regionId: Long,
        callback: NBNavigationTaskCallback<OfflineRegionCancelData>
    ) {
        scope.launch {
            val appContext: Context = Garvevel.getApplicationContext()
            runCatching {
                sdk.cancelRegionDownload(regionId)
            }.onSuccess { routeResult ->
                OfflineProgressObserver.clearRouteProgress(regionId)
                runCatching {
                    MapTileOfflineDownload.cancel(appContext, regionId)
                }.onSuccess { mapResult ->
                    OfflineProgressObserver.updateMapControl(mapResult)
                    dispatchSuccess(callback, OfflineRegionCancelData(regionId, routeResult, mapResult))
                }.onFailure { throwable ->
                    dispatchError(callback, throwable)
                }
            }.onFailure { throwable ->
                dispatchError(callback, throwable)
            }
        }
    }

    /**
     * Deletes route data only and leaves map tiles and map progress untouched. The route progress
     * entry is cleared only after a successful delete.
     */
    @JvmStatic
    fun deleteRegionData(
        sdk: OfflineNavigationSdk,
        regionId: Long,
        callback: NBNavigationTaskCallback<OfflineRegionDeleteResult>
    ) {
        scope.launch {
            runCatching {
                sdk.deleteRegionData(regionId)
            }.onSuccess { result ->
                OfflineProgressObserver.clearRouteProgress(regionId)
                dispatchSuccess(callback, result)
            }.onFailure { throwable ->
                dispatchError(callback, throwable)
            }
        }
    }

    /**
     * Deletes route data, then map tiles, and clears both progress entries only after both deletes
     * succeed, so any failure leaves the observer's progress as it was.
     */
    @JvmStatic
    fun deleteRegionAllData(
        sdk: OfflineNavigationSdk,
        regionId: Long,
        callback: NBNavigationTaskCallback<OfflineRegionDeleteData>
    ) {
        scope.launch {
            val appContext: Context = Garvevel.getApplicationContext()
            runCatching {
                val routeResultRaw = runCatching { sdk.deleteRegionData(regionId) }
                // If the first delete fails, cancel any running download and retry the delete once.
                val routeResult = routeResultRaw.getOrElse {
                    // Any failure from the cancel is ignored; only the second delete decides the
                    // outcome. If that delete throws, the whole operation fails through the outer
                    // runCatching.
                    runCatching { sdk.cancelRegionDownload(regionId) }
                    sdk.deleteRegionData(regionId)
                }
                // Runs only after the route data is gone. If this throws, the route data stays
                // deleted but the caller gets an error.
                val mapResult = MapTileOfflineDownload.delete(appContext, regionId)
                OfflineProgressObserver.clearRouteProgress(regionId)
                OfflineProgressObserver.clearMapProgress(regionId)
                OfflineRegionDeleteData(regionId, routeResult, mapResult)
            }.onSuccess {
                dispatchSuccess(callback, it)
            }.onFailure { throwable ->
                dispatchError(callback, throwable)
            }
        }
    }

    /**
     * A plain pass-through with no network precheck; any SDK exception becomes an
     * NBNavigationApiException through dispatchError.
     */
    @JvmStatic
    fun fetchRegionDetail(
        sdk: OfflineNavigationSdk,
        regionId: Long,
        callback: NBNavigationTaskCallback<OfflineRegionDetailSummary>
    ) {
        scope.launch {
            runCatching {
                sdk.fetchRegionDetail(regionId)
            }.onSuccess { result ->
                dispatchSuccess(callback, result)
            }.onFailure { throwable ->
                dispatchError(callback, throwable)
            }
        }
    }

    /**
     * fetchDetailIfMissing is forwarded unchanged. This wrapper adds no precheck, so a fetch that
     * needs the network can fail only inside the SDK.
     */
    @JvmStatic
    fun getRegionBoundary(
        sdk: OfflineNavigationSdk,
        regionId: Long,
        fetchDetailIfMissing: Boolean,
        callback: NBNavigationTaskCallback<OfflineRegionBoundary>
    ) {
        scope.launch {
            runCatching {
                sdk.getRegionBoundary(regionId, fetchDetailIfMissing)
            }.onSuccess { result ->
                dispatchSuccess(callback, result)
            }.onFailure { throwable ->
                dispatchError(callback, throwable)
            }
        }
    }

    @JvmStatic
    fun getInstalledRegionBoundaries(
        sdk: OfflineNavigationSdk,
        callback: NBNavigationTaskCallback<List<OfflineRegionBoundary>>
    ) {
        scope.launch {
            runCatching {
                sdk.getInstalledRegionBoundaries()
            }.onSuccess { result ->
                dispatchSuccess(callback, result)
            }.onFailure { throwable ->
                dispatchError(callback, throwable)
            }
        }
    }

    /**
     * The String from the SDK is handed to the callback as is, without parsing.
     */
    @JvmStatic
    fun getInstalledRegionBoundaryFeatureCollection(
        sdk: OfflineNavigationSdk,
        callback: NBNavigationTaskCallback<String>
    ) {
        scope.launch {
            runCatching {
                sdk.getInstalledRegionBoundaryFeatureCollection()
            }.onSuccess { result ->
                dispatchSuccess(callback, result)
            }.onFailure { throwable ->
                dispatchError(callback, throwable)
            }
        }
    }

    /**
     * An exception thrown by healthCheck reaches the caller through onError, not as a HealthStatus
     * value.
     */
    @JvmStatic
    fun healthCheck(
        sdk: OfflineNavigationSdk,
        callback: NBNavigationTaskCallback<HealthStatus>
    ) {
        scope.launch {
            runCatching {
                sdk.healthCheck()
            }.onSuccess { result ->
                dispatchSuccess(callback, result)
            }.onFailure { throwable ->
                dispatchError(callback, throwable)
            }
        }
    }

    /**
     * The map-only counterpart to downloadRegionData. It applies the same connectivity and policy
     * precheck, enqueues the tiles and records the enqueue in the observer before posting success.
     * It needs no sdk argument.
     */
    @JvmStatic
    fun enqueueMapTileRegionDownload(
        regionId: Long,
        policy: OfflineDownloadNetworkPolicy,
        callback: NBNavigationTaskCallback<MapTileDownloadEnqueueResult>
    ) {
        scope.launch {
            validateDownloadNetworkBeforeSdkCall("enqueueMapTileRegionDownload", policy)?.let { throwable ->
                dispatchError(callback, throwable)
                return@launch
            }
            val appContext: Context = Garvevel.getApplicationContext()
            runCatching {
                MapTileOfflineDownload.enqueue(appContext, regionId)
            }.onSuccess { result ->
                OfflineProgressObserver.updateMapEnqueue(result)
                dispatchSuccess(callback, result)
            }.onFailure { throwable ->
                dispatchError(callback, throwable)
            }
        }
    }

    /**
     * Requires an active network but no download policy, in the same way as syncRegionList.
     */
    @JvmStatic
    fun fetchMapTileRegionList(
        callback: NBNavigationTaskCallback<MapTileRegionListResult>
    ) {
        scope.launch {
            validateActiveNetworkBeforeSdkCall("fetchMapTileRegionList")?.let { throwable ->
                dispatchError(callback, throwable)
                return@launch
            }
            val appContext: Context = Garvevel.getApplicationContext()
            runCatching {
                MapTileOfflineDownload.fetchRegionList(appContext)
            }.onSuccess { result ->
                dispatchSuccess(callback, result)
            }.onFailure { throwable ->
                dispatchError(callback, throwable)
            }
        }
    }

    /**
     * Always reports success. A failure in either catalog is carried as the routeError or mapError
     * message inside OfflineRegionListResult, with that catalog set to null. A null sdk counts as
     * a route failure rather than an error callback, so the map list can still be returned alone.
     * The two fetches run one after the other, and no network precheck is made.
     */
    @JvmStatic
    fun fetchRegionLists(
        sdk: OfflineNavigationSdk?,
        callback: NBNavigationTaskCallback<OfflineRegionListResult>
    ) {
        scope.launch {
            val appContext: Context = Garvevel.getApplicationContext()
            val routeCatalogRaw = if (sdk == null) {
                // Built as a Result so that the null-sdk case flows through the same getOrNull and
                // exceptionOrNull handling as a thrown exception.
                Result.failure(IllegalStateException("offline sdk unavailable for route region list"))
            } else {
                runCatching {
                    sdk.listRegions(null)
                }
            }
            val mapCatalogRaw = runCatching {
                MapTileOfflineDownload.fetchRegionList(appContext)
            }
            val routeCatalog = routeCatalogRaw.getOrNull()
            val mapCatalog = mapCatalogRaw.getOrNull()
            // Only the message is kept. A throwable with a null message therefore gives a null
            // error while the catalog is also null.
            val routeError = routeCatalogRaw.exceptionOrNull()?.message
            val mapError = mapCatalogRaw.exceptionOrNull()?.message
            // Rows are built from whatever succeeded; when both catalogs are null the list is
            // empty.
            val rows = buildAlignedRegionRows(routeCatalog, mapCatalog)
            dispatchSuccess(
                callback,
                OfflineRegionListResult(
                    routeCatalog,
                    mapCatalog,
                    routeError,
                    mapError,
                    rows
                )
            )
        }
    }

    /**
     * Runs sdk.shutdown on the same IO scope as the other tasks. Calls launched earlier are
     * neither waited for nor cancelled, so they may still be running when shutdown starts.
     */
    @JvmStatic
    fun shutdown(
        sdk: OfflineNavigationSdk,
        callback: NBNavigationTaskCallback<Void>
    ) {
        scope.launch {
            runCatching {
                sdk.shutdown()
            }.onSuccess {
                dispatchVoidSuccess(callback)
            }.onFailure { throwable ->
                dispatchError(callback, throwable)
            }
        }
    }

    /**
     * Posts rather than calling the callback directly, so the callback runs on the main thread
     * even though the work finished on an IO thread.
     */
    private fun <T> dispatchSuccess(callback: NBNavigationTaskCallback<T>, value: T) {
        mainHandler.post { callback.onSuccess(value) }
    }

    /**
     * Always includes the observer's listener for regionId. When a caller listener is given, each
     * progress update goes to the observer first and then to the caller, on whatever thread the
     * SDK reports progress. An exception from the observer's listener keeps the caller's listener
     * from getting that update.
     */
    internal fun mergedRouteProgressListener(
        regionId: Long,
        external: RegionDownloadProgressListener?
    ): RegionDownloadProgressListener {
        val global = OfflineProgressObserver.routeProgressListener(regionId)
        return if (external == null) {
            global
        } else {
            RegionDownloadProgressListener { progress ->
                global.onProgress(progress)
                external.onProgress(progress)
            }
        }
    }

    /**
     * Joins both catalogs by regionId into one row per id, sorted in ascending order. Example:
     * route leaves with ids 3 and 1 and map items with ids 2 and 3 give ids {1, 2, 3}; row 1 has
     * the route only, row 2 the map only and row 3 both. Within one catalog, associateBy keeps the
     * last entry for a repeated id.
     */
    private fun buildAlignedRegionRows(
        routeRegionList: OfflineRegionCatalog?,
        mapRegionList: MapTileRegionListResult?
    ): List<OfflineRegionListRow> {
        val routeById = routeRegionList?.leaves?.associateBy { it.regionId } ?: emptyMap()
        val mapById = mapRegionList?.regions?.associateBy { it.regionId } ?: emptyMap()
        val allIds = (routeById.keys + mapById.keys).toSortedSet()
        return allIds.map { regionId ->
            val route = routeById[regionId]
            val map = mapById[regionId]
            // adminL2 comes from the route leaf only. The two size fields stay separate and
            // nullable, so a row present in only one catalog has a null size for the other.
            OfflineRegionListRow(
                regionId,
                route,
                map,
                bestDisplayName(route, map),
                bestCountry(route, map),
                bestAdminL1(route, map),
                route?.adminL2?.takeIf { it.isNotBlank() },
                bestAdminL3(route, map),
                route?.totalSizeBytes,
                map?.totalSizeBytes
            )
        }
    }

    /**
     * Picks the first non-blank value of the route display name and the map name, and otherwise
     * builds a label. Example: a route displayName of "  " and a map name of "North" give "North";
     * both blank with regionId 7 give "Region #7". The 0L fallback applies only when both
     * arguments are null, which buildAlignedRegionRows never passes.
     */
    private fun bestDisplayName(
        route: OfflineRegionLeaf?,
        map: MapTileRegionListItem?
    ): String {
        return route?.displayName?.takeIf { it.isNotBlank() }
            ?: map?.name?.takeIf { it.isNotBlank() }
            ?: "Region #${route?.regionId ?: map?.regionId ?: 0L}"
    }

    /**
     * The route's country comes first, with the map's adminL0 as the fallback. The result is null
     * when neither value is non-blank.
     */
    private fun bestCountry(
        route: OfflineRegionLeaf?,
        map: MapTileRegionListItem?
    ): String? {
        return route?.country?.takeIf { it.isNotBlank() }
            ?: map?.adminL0?.takeIf { it.isNotBlank() }
    }

    /**
     * Follows the same route-first, non-blank rule as bestCountry, and returns null when neither
     * side has a value.
     */
    private fun bestAdminL1(
        route: OfflineRegionLeaf?,
        map: MapTileRegionListItem?
    ): String? {
        return route?.adminL1?.takeIf { it.isNotBlank() }
            ?: map?.adminL1?.takeIf { it.isNotBlank() }
    }

    /**
     * Follows the same route-first, non-blank rule as bestAdminL1.
     */
    private fun bestAdminL3(
        route: OfflineRegionLeaf?,
        map: MapTileRegionListItem?
    ): String? {
        return route?.adminL3?.takeIf { it.isNotBlank() }
            ?: map?.adminL3?.takeIf { it.isNotBlank() }
    }

    /**
     * Void callbacks have no value to carry, so null is passed as the success value.
     */
    private fun dispatchVoidSuccess(callback: NBNavigationTaskCallback<Void>) {
        mainHandler.post { callback.onSuccess(null) }
    }

    /**
     * Every failure reaches the caller as an NBNavigationApiException. One that already has that
     * type passes through unchanged; anything else is wrapped with the mapper's result, keeping
     * the original as the cause. Precheck errors from the validate methods take the same path.
     */
    private fun dispatchError(callback: NBNavigationTaskCallback<*>, throwable: Throwable) {
        val normalized = NBNavigationErrorMapper.map(throwable).let {
            if (throwable is NBNavigationApiException) throwable else NBNavigationApiException(it, throwable)
        }
        mainHandler.post { callback.onError(normalized) }
    }

    /**
     * Returns null when the call may proceed, and otherwise an OfflinePrecheckException with a
     * fixed code and a message naming the action. The checks run in order: connectivity service,
     * active internet connection, then policy. Example: WIFI_ONLY on a cellular network passes the
     * first two checks and fails with download_policy_mismatch, whose message includes the
     * describeActiveNetwork text.
     */
    private fun validateDownloadNetworkBeforeSdkCall(
        action: String,
        policy: OfflineDownloadNetworkPolicy
    ): Throwable? {
        val cm = resolveConnectivityManager()
            ?: return OfflinePrecheckException(
                "offline.precheck.connectivity_service_unavailable",
                "$action blocked: connectivity service unavailable."
            )
        if (!isConnected(cm)) {
            return OfflinePrecheckException(
                "offline.precheck.network_disconnected",
                "$action blocked: no active network. ${describeActiveNetwork(cm)}"
            )
        }
        // ANY skips the policy lookup, so any connected network is enough.
        if (policy == OfflineDownloadNetworkPolicy.ANY) {
            return null
        }
        if (!isPolicySatisfied(cm, policy)) {
            return OfflinePrecheckException(
                "offline.precheck.download_policy_mismatch",
                "$action blocked: required network policy=$policy, current=${describeActiveNetwork(cm)}"
            )
        }
        return null
    }

    /**
     * Runs the same first two checks as the download precheck, without a policy; the list fetches
     * and syncRegionList use it.
     */
    private fun validateActiveNetworkBeforeSdkCall(action: String): Throwable? {
        val cm = resolveConnectivityManager()
            ?: return OfflinePrecheckException(
                "offline.precheck.connectivity_service_unavailable",
                "$action blocked: connectivity service unavailable."
            )
        if (!isConnected(cm)) {
            return OfflinePrecheckException(
                "offline.precheck.network_disconnected",
                "$action blocked: no active network. ${describeActiveNetwork(cm)}"
            )
        }
        return null
    }

    /**
     * Returns null when no application context is available or when the service is not a
     * ConnectivityManager. The prechecks report that case as connectivity_service_unavailable.
     */
    private fun resolveConnectivityManager(): ConnectivityManager? {
        val appContext: Context = Garvevel.getApplicationContext() ?: return null
        return appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }

    /**
     * On API 23 and above, the active network must report the INTERNET capability; on older
     * versions, a network that is still connecting also counts. A SecurityException, thrown when
     * the app lacks permission to read network state, counts as not connected.
     */
    @SuppressLint("MissingPermission")
    private fun isConnected(cm: ConnectivityManager): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = cm.activeNetwork ?: return false
                val capabilities = cm.getNetworkCapabilities(network) ?: return false
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } else {
                @Suppress("DEPRECATION")
                val info = cm.activeNetworkInfo ?: return false
                @Suppress("DEPRECATION")
                info.isConnectedOrConnecting
            }
        } catch (_: SecurityException) {
            false
        }
    }

    /**
     * On API 23 and above, WIFI_ONLY needs a Wi-Fi transport and UNMETERED needs the not-metered
     * capability; older versions use the network type and isActiveNetworkMetered instead. No
     * active network, or a SecurityException, counts as not satisfied, so the download is blocked.
     */
    @SuppressLint("MissingPermission")
    private fun isPolicySatisfied(
        cm: ConnectivityManager,
        policy: OfflineDownloadNetworkPolicy
    ): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = cm.activeNetwork ?: return false
                val capabilities = cm.getNetworkCapabilities(network) ?: return false
                when (policy) {
                    OfflineDownloadNetworkPolicy.WIFI_ONLY ->
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    OfflineDownloadNetworkPolicy.UNMETERED ->
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                    OfflineDownloadNetworkPolicy.ANY -> true
                }
            } else {
                @Suppress("DEPRECATION")
                val info = cm.activeNetworkInfo ?: return false
                when (policy) {
                    OfflineDownloadNetworkPolicy.WIFI_ONLY ->
                        @Suppress("DEPRECATION")
                        info.type == ConnectivityManager.TYPE_WIFI
                    OfflineDownloadNetworkPolicy.UNMETERED ->
                        @Suppress("DEPRECATION")
                        !cm.isActiveNetworkMetered
                    OfflineDownloadNetworkPolicy.ANY -> true
                }
            }
        } catch (_: SecurityException) {
            false
        }
    }

    /**
     * Builds the diagnostic text used only in precheck messages, falling back to a fixed string
     * when permission is denied. Example: a Wi-Fi network behind a VPN without the not-metered
     * capability gives "network=wifi+vpn, metered=true, internet=true".
     */
    @SuppressLint("MissingPermission")
    private fun describeActiveNetwork(cm: ConnectivityManager): String {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = cm.activeNetwork ?: return "network=none"
                val caps = cm.getNetworkCapabilities(network) ?: return "network=unknown"
                // Only these four transports are named; a network with none of them is shown as
                // other.
                val transport = buildList {
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("wifi")
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("cellular")
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("ethernet")
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("vpn")
                }.ifEmpty { listOf("other") }.joinToString("+")
                val metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                val internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                "network=$transport, metered=$metered, internet=$internet"
            } else {
                // The legacy branch reports connected instead of internet, so the fields in the
                // message differ by API level.
                @Suppress("DEPRECATION")
                val info = cm.activeNetworkInfo ?: return "network=none"
                @Suppress("DEPRECATION")
                val transport = when (info.type) {
                    ConnectivityManager.TYPE_WIFI -> "wifi"
                    ConnectivityManager.TYPE_MOBILE -> "cellular"
                    ConnectivityManager.TYPE_ETHERNET -> "ethernet"
                    else -> "other"
                }
                @Suppress("DEPRECATION")
                val metered = cm.isActiveNetworkMetered
                @Suppress("DEPRECATION")
                val connected = info.isConnectedOrConnecting
                "network=$transport, metered=$metered, connected=$connected"
            }
        } catch (_: SecurityException) {
            "network=permission_denied"
        }
    }
}
