/*
 * Exposes the offline navigation SDK and the map tile downloader as callback-style calls for Java
 * and Android callers. Each public method launches a coroutine on one shared IO scope and runs its
 * work inside runCatching. It then posts the outcome to the main thread through a single Handler,
 * so failures in the work reach the error callback and do not reach the caller's thread. Several
 * operations pair a route-data step with a map-tile step, either in sequence or concurrently, and
 * record state in OfflineProgressObserver and OfflineProgressHub along the way. Network prechecks
 * gate the download calls, and county queries return a task whose shared AtomicBoolean lets the
 * main-thread dispatch drop results after cancellation.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.maps.Garvevel
import ai.garvevel.maps.regionaloffline.release.client.OfflineInstalledRegion
import ai.garvevel.navigation.core.offline.region.OfflineCountyQueryOptions
import ai.garvevel.navigation.core.offline.region.OfflineCountyQueryProgressListener
import ai.garvevel.navigation.core.offline.region.OfflineCountyQueryResult
import ai.garvevel.navigation.core.offline.region.OfflineRegionBoundary
import ai.garvevel.navigation.core.offline.region.OfflineRegionCatalog
import ai.garvevel.navigation.core.offline.region.OfflineRegionCountriesResult
import ai.garvevel.navigation.core.offline.region.OfflineRegionDeleteResult
import ai.garvevel.navigation.core.offline.region.OfflineRegionDetailSummary
import ai.garvevel.navigation.core.offline.region.OfflineRegionDownloadResult
import ai.garvevel.navigation.core.offline.region.OfflineRegionLeaf
import ai.garvevel.navigation.core.offline.region.OfflineRegionQueryScope
import ai.garvevel.navigation.core.offline.region.RegionCatalogMeta
import ai.garvevel.navigation.core.offline.region.RegionDownloadProgressListener
import ai.garvevel.navigation.core.offline.region.RegionListSyncMode
import ai.garvevel.navigation.internal.core.OfflineProgressHub

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Thin callback wrapper around [OfflineNavigationSdk]. Callback contract:
 *
 * - Progress is delivered on the thread that reports it; applications that update UI or
 *   navigation session state must post into their own main-thread owner, such as
 *   Activity/Fragment/lifecycleScope/Handler.
 * - success/error callbacks are delivered on the Android main thread.
 * - callback exceptions are not caught and will surface to the application caller.
 * - a returned OfflineCountyQueryTask cancels only the county query.
 */
object OfflineNavigationAsync {
    /**
     * Single main-looper Handler used by every dispatch helper, so success and error callbacks run
     * on the main thread in the order they were posted.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Shared scope for all work. SupervisorJob keeps one failing launch from cancelling the scope
     * or other in-flight operations, and Dispatchers.IO hosts the blocking SDK and download calls.
     * Nothing here cancels this scope, so launched work runs to completion even after the caller
     * goes away.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Only FORCE needs a live network before syncing. Any other mode skips the connectivity
     * precheck in syncRegionList and goes straight to the SDK and map calls.
     */
    internal fun requiresActiveNetworkForRegionSync(syncMode: RegionListSyncMode): Boolean {
        return syncMode == RegionListSyncMode.FORCE
    }

    internal fun filterMapRegionListByCountry(
        result: MapTileRegionListResult,
        country: String
    ): MapTileRegionListResult {
        // Compares trimmed names without case, so a target of " us " keeps items whose country
        // (adminL0) is "US" or "us ". The count passed to copy is the filtered size, not the
        // original total.
        val target = country.trim()
        val filtered = result.regions.filter { it.adminL0.trim().equals(target, ignoreCase = true) }
        return result.copy(filtered.size, filtered)
    }

    internal fun filterMapRegionListByRegionIds(
        result: MapTileRegionListResult,
        regionIds: Set<Long>
    ): MapTileRegionListResult {
        // An empty id set yields an empty list rather than the unfiltered one, so a county query
        // that matched nothing also shows no map tile regions.
        if (regionIds.isEmpty()) {
            return result.copy(0, emptyList())
        }
        val filtered = result.regions.filter { regionIds.contains(it.regionId) }
        return result.copy(filtered.size, filtered)
    }

    internal fun buildRegionCatalogFromCountyQuery(
        queryResult: OfflineCountyQueryResult,
        catalogMetadata: OfflineRegionCountriesResult?
    ): OfflineRegionCatalog {
        // Drops repeated region ids, keeping the first occurrence. It then orders by country,
        // adminL1, adminL2, adminL3 and id, so the catalog and its derived country list come out
        // the same whatever order the query returned.
        val leaves = queryResult.counties
            .distinctBy { it.regionId }
            .sortedWith(
                compareBy<OfflineRegionLeaf>(
                    { it.country },
                    { it.adminL1 },
                    { it.adminL2 },
                    { it.adminL3 },
                    { it.regionId },
                )
            )
        // With metadata, the catalog reports the cached list's sync status, sync time and counts.
        // Without it, status is "unknown", last sync is 0, and both counts are the number of
        // matched leaves.
        val meta = if (catalogMetadata != null) {
            RegionCatalogMeta(
                catalogMetadata.listSyncStatus,
                catalogMetadata.listSyncedAtMs,
                catalogMetadata.listTotal,
                catalogMetadata.regionsCachedCount,
            )
        } else {
            RegionCatalogMeta("unknown", 0L, leaves.size.toLong(), leaves.size.toLong())
        }
        // Countries come from the already sorted leaves, so they appear in sorted order, once
        // each, with blank names skipped. Two leaves in "DE" and one in "FR" give [DE, FR].
        val countries = leaves.asSequence()
            .map { it.country }
            .filter { it.isNotBlank() }
            .distinct()
            .toList()
        return OfflineRegionCatalog.build(meta, leaves, OfflineRegionQueryScope.Countries(countries))
    }

    @JvmStatic
    fun initialize(
        sdk: OfflineNavigationSdk,
        config: OfflineInitializeConfig,
        callback: NBNavigationTaskCallback<Void>
    ) {
        // The application context is fetched on the IO thread inside runCatching, so any exception
        // from initialization reaches the error callback.
        ioScope.launch {
            runCatching {
                sdk.initialize(Garvevel.getApplicationContext(), config)
            }.onSuccess {
                dispatchVoidSuccess(callback)
            }.onFailure {
                dispatchError(callback, it)
            }
        }
    }

    @JvmStatic
    fun syncRegionList(
        sdk: OfflineNavigationSdk,
        syncMode: RegionListSyncMode,
        callback: NBNavigationTaskCallback<OfflineRegionCatalogSyncResult>
    ) {
        ioScope.launch {
            // The precheck runs only for FORCE and returns before either sync starts, so a forced
            // sync without a network fails fast with an OfflinePrecheckException.
            if (requiresActiveNetworkForRegionSync(syncMode)) {
                validateActiveNetworkBeforeSdkCall("syncRegionList")?.let {
                    dispatchError(callback, it)
                    return@launch
                }
            }
            val context = Garvevel.getApplicationContext()
            // Route and map lists sync concurrently in the same launch. Each result is captured by
            // runCatching, so one failure never cancels the other async child.
            val routeDeferred = async {
                runCatching { sdk.syncRegionList(syncMode) }
            }
            val mapDeferred = async {
                runCatching { MapTileOfflineDownload.syncRegionList(context, syncMode) }
            }
            // Both results are awaited before any decision, so exactly one callback fires, after
            // both syncs have finished.
            val routePrimary = routeDeferred.await()
            val mapPrimary = mapDeferred.await()
            val routePrimaryError = routePrimary.exceptionOrNull()
            val mapPrimaryError = mapPrimary.exceptionOrNull()
            when {
                // The route error takes precedence. A distinct map error is attached as suppressed
                // so both stay visible, and the identity check avoids adding an exception to
                // itself, which Throwable.addSuppressed rejects.
                routePrimaryError != null -> {
                    if (mapPrimaryError != null && mapPrimaryError !== routePrimaryError) {
                        routePrimaryError.addSuppressed(mapPrimaryError)
                    }
                    dispatchError(callback, routePrimaryError)
                }
                // Reached only when the route sync succeeded. In the success branch both
                // getOrThrow calls cannot throw, because both errors were null.
                mapPrimaryError != null -> dispatchError(callback, mapPrimaryError)
                else -> dispatchSuccess(
                    callback,
                    OfflineRegionCatalogSyncResult(
                        syncMode,
                        routePrimary.getOrThrow(),
                        mapPrimary.getOrThrow(),
                    ),
                )
            }
        }
    }

    @JvmStatic
    fun listRegionCountries(
        sdk: OfflineNavigationSdk,
        callback: NBNavigationTaskCallback<OfflineRegionCountriesResult>
    ) {
        ioScope.launch {
            runCatching {
                sdk.listRegionCountries()
            }.onSuccess { dispatchSuccess(callback, it) }
                .onFailure { dispatchError(callback, it) }
        }
    }

    @JvmStatic
    fun listRegions(
        sdk: OfflineNavigationSdk,
        countries: List<String>?,
        callback: NBNavigationTaskCallback<OfflineRegionCatalog>
    ) {
        // A null countries list is passed through unchanged, leaving the choice of countries to
        // the SDK, and the catalog is delivered as returned.
        ioScope.launch {
            runCatching {
                sdk.listRegions(countries)
            }.onSuccess { dispatchSuccess(callback, it) }
                .onFailure { dispatchError(callback, it) }
        }
    }

    @JvmStatic
    fun getCountiesInRadius(
        sdk: OfflineNavigationSdk,
        latitude: Double,
        longitude: Double,
        radiusMeters: Double,
        options: OfflineCountyQueryOptions,
        onProgress: OfflineCountyQueryProgressListener?,
        callback: NBNavigationTaskCallback<OfflineCountyQueryResult>
    ): OfflineCountyQueryTask {
        // Shared with the returned task. The main-thread dispatch reads it when the post runs, so
        // a result already queued but not yet delivered is still dropped once the flag is set.
        val cancellationRequested = AtomicBoolean(false)
        val job = ioScope.launch {
            runCatching {
                sdk.getCountiesInRadius(latitude, longitude, radiusMeters, options, onProgress)
            }.onSuccess {
                // isActive skips dispatch when the job itself was cancelled before the query
                // returned. The flag check inside the post covers cancellation that races the
                // main-thread delivery.
                if (isActive) dispatchSuccessUnlessCancelled(callback, it, cancellationRequested)
            }.onFailure {
                if (isActive) dispatchErrorUnlessCancelled(callback, it, cancellationRequested)
            }
        }
        // The task bundles the job, a reference to the SDK's county-query cancel function and the
        // shared flag.
        return OfflineCountyQueryTask(job, sdk::cancelCountyQuery, cancellationRequested)
    }

    @JvmStatic
    fun getCountiesAlongRoute(
        sdk: OfflineNavigationSdk,
        route: DirectionsRoute,
        options: OfflineCountyQueryOptions,
        onProgress: OfflineCountyQueryProgressListener?,
        callback: NBNavigationTaskCallback<OfflineCountyQueryResult>
    ): OfflineCountyQueryTask {
        val cancellationRequested = AtomicBoolean(false)
        // Same cancellation handling as getCountiesInRadius: a job check first, then a flag check
        // when the post runs.
        val job = ioScope.launch {
            runCatching {
                sdk.getCountiesAlongRoute(route, options, onProgress)
            }.onSuccess {
                if (isActive) dispatchSuccessUnlessCancelled(callback, it, cancellationRequested)
            }.onFailure {
                if (isActive) dispatchErrorUnlessCancelled(callback, it, cancellationRequested)
            }
        }
        return OfflineCountyQueryTask(job, sdk::cancelCountyQuery, cancellationRequested)
    }

    @JvmStatic
    fun fetchRegionListsInRadius(
        sdk: OfflineNavigationSdk,
        latitude: Double,
        longitude: Double,
        radiusMeters: Double,
        options: OfflineCountyQueryOptions,
        onProgress: OfflineCountyQueryProgressListener?,
        callback: NBNavigationTaskCallback<OfflineRegionListResult>
    ): OfflineCountyQueryTask {
        // Only the county query differs between the radius and route variants. Catalog metadata,
        // the map list and row merging all come from fetchSpatialRegionLists.
        return fetchSpatialRegionLists(sdk, callback) {
            sdk.getCountiesInRadius(latitude, longitude, radiusMeters, options, onProgress)
        }
    }

    @JvmStatic
    fun fetchRegionListsAlongRoute(
        sdk: OfflineNavigationSdk,
        route: DirectionsRoute?,
        options: OfflineCountyQueryOptions,
        onProgress: OfflineCountyQueryProgressListener?,
        callback: NBNavigationTaskCallback<OfflineRegionListResult>
    ): OfflineCountyQueryTask? {
        // A null route is reported through the error callback, still posted to the main thread,
        // and no task is returned. Callers must therefore handle a null task.
        if (route == null) {
            dispatchError(callback, IllegalArgumentException("route must not be null"))
            return null
        }
        return fetchSpatialRegionLists(sdk, callback) {
            sdk.getCountiesAlongRoute(route, options, onProgress)
        }
    }

    @JvmStatic
    fun downloadRegion(
        sdk: OfflineNavigationSdk,
        regionId: Long,
        requestTimestampMs: Long,
        policy: OfflineDownloadNetworkPolicy,
        onProgress: RegionDownloadProgressListener?,
        callback: NBNavigationTaskCallback<OfflineRegionDownloadResult>
    ) {
        ioScope.launch {
            // Blocks the SDK call when the network is missing or does not meet the policy. The
            // precheck message is prefixed with the tile prefetch step name.
            val precheck = validateDownloadNetworkBeforeSdkCall("prefetchRegionTiles", policy)
            if (precheck != null) {
                dispatchError(callback, precheck)
                return@launch
            }
            // Only route data is downloaded here. Progress goes to this region's hub listener and,
            // if given, to the caller's listener.
            val result = runCatching {
                sdk.downloadRegion(
                    regionId,
                    requestTimestampMs,
                    mergedRouteProgressListener(regionId, onProgress)
                )
            }.getOrElse {
                dispatchError(callback, it)
                return@launch
            }
            // The engine posts its progress to the main looper, so the result is posted there too,
            // after that progress and before the success callback.
            mainHandler.post { OfflineProgressObserver.updateRouteProgress(result) }
            dispatchSuccess(callback, result)
        }
    }

    @JvmStatic
    fun pauseRegionDownload(
        sdk: OfflineNavigationSdk,
        regionId: Long,
        callback: NBNavigationTaskCallback<OfflineRegionPauseData>
    ) {
        ioScope.launch {
            val context = Garvevel.getApplicationContext()
            // Route pause comes first. If it fails, the map tile download is never paused and only
            // the route error is reported.
            val routePause = runCatching {
                sdk.pauseRegionDownload(regionId)
            }.getOrElse {
                dispatchError(callback, it)
                return@launch
            }
            // The hub learns of the route pause before the map pause is tried, so it keeps that
            // state even when the map step then fails.
            OfflineProgressHub.onRegionPaused(routePause)
            runCatching {
                MapTileOfflineDownload.pause(context, regionId)
            }.onSuccess {
                OfflineProgressObserver.updateMapControl(it)
                // Success carries the region id, the route pause result and the map control result
                // together.
                dispatchSuccess(callback, OfflineRegionPauseData(regionId, routePause, it))
            }.onFailure {
                dispatchError(callback, it)
            }
        }
    }

    @JvmStatic
    fun downloadRegionData(
        sdk: OfflineNavigationSdk,
        regionId: Long,
        requestTimestampMs: Long,
        policy: OfflineDownloadNetworkPolicy,
        callback: NBNavigationTaskCallback<OfflineRegionDownloadData>
    ) {
        ioScope.launch {
            // Map tiles are enqueued before the route download starts. A failed precheck or a
            // failed enqueue stops the whole operation before any route work.
            validateDownloadNetworkBeforeSdkCall("downloadRegion", policy)?.let {
                dispatchError(callback, it)
                return@launch
            }
            val context = Garvevel.getApplicationContext()
            val mapEnqueue = runCatching {
                MapTileOfflineDownload.enqueue(context, regionId)
            }.getOrElse {
                dispatchError(callback, it)
                return@launch
            }
            // The map enqueue recorded here is not undone by this method. If the route download
            // later fails, the enqueue stays in place and only the route error is reported.
            OfflineProgressObserver.updateMapEnqueue(mapEnqueue)
            runCatching {
                // Progress goes only to the hub listener, since this variant takes no caller
                // listener.
                sdk.downloadRegion(
                    regionId,
                    requestTimestampMs,
                    OfflineProgressHub.progressListenerFor(regionId)
                )
            }.onSuccess {
                mainHandler.post { OfflineProgressObserver.updateRouteProgress(it) }
                dispatchSuccess(callback, OfflineRegionDownloadData(regionId, it, mapEnqueue))
            }.onFailure {
                dispatchError(callback, it)
            }
        }
    }

    @JvmStatic
    fun resumeRegionDownload(
        sdk: OfflineNavigationSdk,
        regionId: Long,
        requestTimestampMs: Long,
        policy: OfflineDownloadNetworkPolicy,
        onProgress: RegionDownloadProgressListener?,
        callback: NBNavigationTaskCallback<OfflineRegionResumeData>
    ) {
        ioScope.launch {
            // Uses the same network and policy gate as the other download paths, before either
            // resume step starts.
            validateDownloadNetworkBeforeSdkCall("resumeRegionDownload", policy)?.let {
                dispatchError(callback, it)
                return@launch
            }
            val context = Garvevel.getApplicationContext()
            // The route download and the map resume run concurrently. Both are wrapped in
            // runCatching, so neither failure cancels the other.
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
                runCatching { MapTileOfflineDownload.resume(context, regionId) }
            }
            // A route failure is reported at once and the map outcome is ignored. The launch still
            // waits for that child to finish before it completes.
            val route = routeDeferred.await().getOrElse {
                dispatchError(callback, it)
                return@launch
            }
            mainHandler.post { OfflineProgressObserver.updateRouteProgress(route) }
            // Reached only with a successful route result. A map failure alone is reported as the
            // error, and no success is delivered for the route part.
            val mapResult = mapDeferred.await()
            mapResult.onSuccess {
                dispatchSuccess(callback, OfflineRegionResumeData(regionId, route, it))
            }.onFailure {
                if (!routeDeferred.isCompleted) {
                    routeDeferred.cancel()
                }
                dispatchError(callback, it)
            }
        }
    }

    @JvmStatic
    fun cancelRegionDownload(
        sdk: OfflineNavigationSdk,
        regionId: Long,
        callback: NBNavigationTaskCallback<OfflineRegionCancelData>
    ) {
        ioScope.launch {
            val context = Garvevel.getApplicationContext()
            // Route cancel comes first. Its failure stops the map cancel and becomes the only
            // error reported.
            val routeCancel = runCatching {
                sdk.cancelRegionDownload(regionId)
            }.getOrElse {
                dispatchError(callback, it)
                return@launch
            }
            // Route progress is cleared before the map step, so it is gone even when the map
            // cancel then fails. Map progress is not cleared here; the observer instead receives
            // the map control result.
            OfflineProgressObserver.clearRouteProgress(regionId)
            runCatching {
                MapTileOfflineDownload.cancel(context, regionId)
            }.onSuccess {
                OfflineProgressObserver.updateMapControl(it)
                dispatchSuccess(callback, OfflineRegionCancelData(regionId, routeCancel, it))
            }.onFailure {
                dispatchError(callback, it)
            }
        }
    }

    @JvmStatic
    fun deleteRegionData(
        sdk: OfflineNavigationSdk,
        regionId: Long,
        callback: NBNavigationTaskCallback<OfflineRegionDeleteResult>
    ) {
        ioScope.launch {
            runCatching {
                sdk.deleteRegionData(regionId)
            }.onSuccess {
                // Only route data is deleted and only route progress is cleared. Map tiles and map
                // progress are left untouched.
                OfflineProgressObserver.clearRouteProgress(regionId)
                dispatchSuccess(callback, it)
            }.onFailure {
                dispatchError(callback, it)
            }
        }
    }

    @JvmStatic
    fun deleteRegionAllData(
        sdk: OfflineNavigationSdk,
        regionId: Long,
        callback: NBNavigationTaskCallback<OfflineRegionDeleteData>
    ) {
        ioScope.launch {
            val context = Garvevel.getApplicationContext()
            // Everything runs in one outer runCatching, so an error from the retry delete or from
            // the map delete reaches the callback as a single failure.
            runCatching {
                // If the first delete fails, cancel any active download and delete once more.
                val route = runCatching {
                    sdk.deleteRegionData(regionId)
                }.recoverCatching {
                    // The cancel outcome is ignored. Only the second delete's exception, if any,
                    // becomes the route failure.
                    runCatching { sdk.cancelRegionDownload(regionId) }
                    sdk.deleteRegionData(regionId)
                }.getOrThrow()
                // Map tiles are deleted only after route data is gone. If this throws, neither
                // progress entry is cleared.
                val map = MapTileOfflineDownload.delete(context, regionId)
                OfflineProgressObserver.clearRouteProgress(regionId)
                OfflineProgressObserver.clearMapProgress(regionId)
                OfflineRegionDeleteData(regionId, route, map)
            }.onSuccess { dispatchSuccess(callback, it) }
                .onFailure { dispatchError(callback, it) }
        }
    }

    @JvmStatic
    fun fetchRegionDetail(
        sdk: OfflineNavigationSdk,
        regionId: Long,
        callback: NBNavigationTaskCallback<OfflineRegionDetailSummary>
    ) {
        ioScope.launch {
            runCatching {
                sdk.fetchRegionDetail(regionId)
            }.onSuccess { dispatchSuccess(callback, it) }
                .onFailure { dispatchError(callback, it) }
        }
    }

    @JvmStatic
    fun getRegionBoundary(
        sdk: OfflineNavigationSdk,
        regionId: Long,
        fetchDetailIfMissing: Boolean,
        callback: NBNavigationTaskCallback<OfflineRegionBoundary?>
    ) {
        ioScope.launch {
            runCatching {
                // fetchDetailIfMissing is passed through as is. A null boundary is a valid success
                // value for this callback type.
                sdk.getRegionBoundary(regionId, fetchDetailIfMissing)
            }.onSuccess { dispatchSuccess(callback, it) }
                .onFailure { dispatchError(callback, it) }
        }
    }

    @JvmStatic
    fun getInstalledRegionBoundaries(
        sdk: OfflineNavigationSdk,
        callback: NBNavigationTaskCallback<List<OfflineRegionBoundary>>
    ) {
        ioScope.launch {
            runCatching {
                sdk.getInstalledRegionBoundaries()
            }.onSuccess { dispatchSuccess(callback, it) }
                .onFailure { dispatchError(callback, it) }
        }
    }

    @JvmStatic
    fun getInstalledRegionBoundaryFeatureCollection(
        sdk: OfflineNavigationSdk,
        callback: NBNavigationTaskCallback<String>
    ) {
        ioScope.launch {
            runCatching {
                // The feature collection arrives as a single string and is handed to the callback
                // unparsed.
                sdk.getInstalledRegionBoundaryFeatureCollection()
            }.onSuccess { dispatchSuccess(callback, it) }
                .onFailure { dispatchError(callback, it) }
        }
    }

    @JvmStatic
    fun healthCheck(
        sdk: OfflineNavigationSdk,
        callback: NBNavigationTaskCallback<HealthStatus>
    ) {
        ioScope.launch {
            runCatching {
                sdk.healthCheck()
            }.onSuccess { dispatchSuccess(callback, it) }
                .onFailure { dispatchError(callback, it) }
        }
    }

    @JvmStatic
    fun enqueueMapTileRegionDownload(
        regionId: Long,
        policy: OfflineDownloadNetworkPolicy,
        callback: NBNavigationTaskCallback<MapTileDownloadEnqueueResult>
    ) {
        ioScope.launch {
            // Map tiles only: no route SDK is involved, so the network precheck is the only gate
            // before the enqueue.
            val precheck = validateDownloadNetworkBeforeSdkCall("enqueueMapTileRegionDownload", policy)
            if (precheck != null) {
                dispatchError(callback, precheck)
                return@launch
            }
            val context = Garvevel.getApplicationContext()
            runCatching {
                MapTileOfflineDownload.enqueue(context, regionId)
            }.onSuccess {
                OfflineProgressObserver.updateMapEnqueue(it)
                dispatchSuccess(callback, it)
            }.onFailure { dispatchError(callback, it) }
        }
    }

    @JvmStatic
    fun fetchMapTileRegionList(
        callback: NBNavigationTaskCallback<MapTileRegionListResult>
    ) {
        ioScope.launch {
            val context = Garvevel.getApplicationContext()
            runCatching {
                // Delivers the full map tile list with no country or id filter.
                MapTileOfflineDownload.fetchRegionList(context)
            }.onSuccess {
                dispatchSuccess(callback, it)
            }.onFailure { dispatchError(callback, it) }
        }
    }

    @JvmStatic
    fun listInstalledMapTileRegions(
        callback: NBNavigationTaskCallback<List<OfflineInstalledRegion>>
    ) {
        ioScope.launch {
            val context = Garvevel.getApplicationContext()
            runCatching {
                // A null list from the downloader becomes an empty list, so success always carries
                // a list.
                MapTileOfflineDownload.listInstalledMapTileRegions(context) ?: emptyList()
            }.onSuccess {
                dispatchSuccess(callback, it)
            }.onFailure { dispatchError(callback, it) }
        }
    }

    @JvmStatic
    fun fetchRegionLists(
        sdk: OfflineNavigationSdk?,
        callback: NBNavigationTaskCallback<OfflineRegionListResult>
    ) {
        // A null sdk is allowed. In that case only the map tile list is fetched, and the result
        // has no route catalog and no route warning.
        fetchRegionListsInternal(callback, "fetchRegionLists", sdk, country = null)
    }

    @JvmStatic
    fun fetchRegionListsByCountry(
        sdk: OfflineNavigationSdk?,
        country: String,
        callback: NBNavigationTaskCallback<OfflineRegionListResult>
    ) {
        // The country is trimmed once here. A blank value fails on the main thread without
        // starting any work, and the trimmed value is what reaches both the SDK and the map
        // filter.
        val c = country.trim()
        if (c.isEmpty()) {
            dispatchError(
                callback,
                IllegalArgumentException("fetchRegionListsByCountry requires a non-blank country.")
            )
            return
        }
        fetchRegionListsInternal(callback, "fetchRegionListsByCountry", sdk, country = c)
    }

    private fun fetchRegionListsInternal(
        callback: NBNavigationTaskCallback<OfflineRegionListResult>,
        prefix: String,
        sdk: OfflineNavigationSdk?,
        country: String?,
    ) {
        ioScope.launch {
            val context = Garvevel.getApplicationContext()
            // With no sdk this stays null and the route side is skipped entirely. Otherwise the
            // SDK receives a one-element list for a country, or null for all countries.
            val routeDeferred = sdk?.let { core ->
                async { runCatching { core.listRegions(country?.let { listOf(it) }) } }
            }
            val mapDeferred = async {
                runCatching { MapTileOfflineDownload.fetchRegionList(context) }
            }
            // The map list is required: its failure is the only error this method reports, even
            // when the route list succeeded.
            val mapPrimary = mapDeferred.await()
            val routePrimary = routeDeferred?.await()
            val map = mapPrimary.getOrElse {
                dispatchError(callback, it)
                return@launch
            }
            // A route failure degrades to a null catalog plus a warning prefixed with the calling
            // method's name, instead of an error.
            val catalog = routePrimary?.getOrNull()
            // The country filter is applied locally to map items, because the map downloader
            // fetches the whole list.
            val mapTileRegions = if (country != null) filterMapRegionListByCountry(map, country) else map
            dispatchSuccess(
                callback,
                OfflineRegionListResult(
                    routeRegionList = catalog,
                    mapRegionList = mapTileRegions,
                    regionRows = buildAlignedRegionRows(catalog, mapTileRegions),
                    routeError = joinWarnings(
                        routePrimary?.exceptionOrNull()?.let {
                            "$prefix route region list unavailable: ${describeThrowable(it)}"
                        },
                    ),
                ),
            )
        }
    }

    private fun fetchSpatialRegionLists(
        sdk: OfflineNavigationSdk,
        callback: NBNavigationTaskCallback<OfflineRegionListResult>,
        query: suspend () -> OfflineCountyQueryResult,
    ): OfflineCountyQueryTask {
        // Lets both the job's own failure path and its success path drop delivery once the
        // returned task has raised the flag.
        val cancellationRequested = AtomicBoolean(false)
        val job = ioScope.launch {
            val context = Garvevel.getApplicationContext()
            // The county query, the catalog metadata and the map list run concurrently. Only the
            // query is required for success.
            val queryDeferred = async {
                runCatching { query() }
            }
            val metaDeferred = async {
                runCatching { sdk.listRegionCountries() }
            }
            val mapDeferred = async {
                runCatching { MapTileOfflineDownload.fetchRegionList(context) }
            }

            // On query failure the other two children are cancelled, since their results would go
            // unused. The error is then posted unless cancellation was requested.
            val queryResult = queryDeferred.await().getOrElse { failure ->
                metaDeferred.cancel()
                mapDeferred.cancel()
                dispatchErrorUnlessCancelled(callback, failure, cancellationRequested)
                return@launch
            }
            // Metadata failure is tolerated. The catalog then falls back to query-summary
            // timestamps, and the failure becomes part of the warning.
            val metaPrimary = metaDeferred.await()
            val mapPrimary = mapDeferred.await()
            val meta = metaPrimary.getOrNull()
            val mapWarning = mapPrimary.exceptionOrNull()?.let {
                "county spatial query succeeded but map region list unavailable: ${describeThrowable(it)}"
            }
            // A failed map list becomes an empty placeholder with status "unknown" and time 0. The
            // rows then hold only route leaves, and mapWarning explains why.
            val map = mapPrimary.getOrElse {
                MapTileRegionListResult(0, emptyList(), "unknown", 0L)
            }
            val catalog = buildRegionCatalogFromCountyQuery(queryResult, meta)
            // Map items are restricted to ids the county query matched, so both halves of the
            // result cover the same area. A query with no matches yields no map items.
            val mapTileRegions = filterMapRegionListByRegionIds(
                map,
                queryResult.counties.mapTo(HashSet()) { it.regionId },
            )
            dispatchSuccessUnlessCancelled(
                callback,
                OfflineRegionListResult(
                    routeRegionList = catalog,
                    mapRegionList = mapTileRegions,
                    regionRows = buildAlignedRegionRows(catalog, mapTileRegions),
                    routeError = joinWarnings(
                        spatialRouteWarning(queryResult, metaPrimary.exceptionOrNull()),
                        meta?.let {
                            // A cached catalog whose status is not ok or fresh adds a warning. It
                            // is placed after the incomplete-query and missing-metadata notes; the
                            // map note goes to mapError.
                            catalogStatusWarning(
                                "county spatial query succeeded but",
                                it.listSyncStatus,
                                it.listSyncedAtMs,
                            )
                        },
                    ),
                    mapError = mapWarning,
                ),
                cancellationRequested,
            )
        }
        return OfflineCountyQueryTask(job, sdk::cancelCountyQuery, cancellationRequested)
    }

    @JvmStatic
    fun shutdown(
        sdk: OfflineNavigationSdk,
        callback: NBNavigationTaskCallback<Void>
    ) {
        // Shutdown failures reach the error callback. The shared scope itself keeps running, so
        // later calls still launch.
        ioScope.launch {
            runCatching {
                sdk.shutdown()
            }.onSuccess {
                dispatchVoidSuccess(callback)
            }.onFailure {
                dispatchError(callback, it)
            }
        }
    }

    private fun dispatchVoidSuccess(callback: NBNavigationTaskCallback<Void>) {
        // Void has no instance, so success is signalled with null.
        mainHandler.post { callback.onSuccess(null) }
    }

    private fun <T> dispatchSuccess(callback: NBNavigationTaskCallback<T>, value: T) {
        // The callback runs later from the Handler queue, outside runCatching. An exception it
        // throws therefore surfaces on the main looper, not in the coroutine.
        mainHandler.post { callback.onSuccess(value) }
    }

    private fun <T> dispatchSuccessUnlessCancelled(
        callback: NBNavigationTaskCallback<T>,
        value: T,
        cancellationRequested: AtomicBoolean,
    ) {
        mainHandler.post {
            // The flag is read when the post runs, not when it is queued. A cancel issued in
            // between therefore still suppresses delivery.
            if (!cancellationRequested.get()) callback.onSuccess(value)
        }
    }

    private fun dispatchError(callback: NBNavigationTaskCallback<*>, throwable: Throwable) {
        val error = NBNavigationErrorMapper.map(throwable)
        // An existing NBNavigationApiException is forwarded as is. Anything else is replaced by
        // one built from the mapper's error and the original throwable.
        val exception = throwable as? NBNavigationApiException
            ?: NBNavigationApiException(error, throwable)
        mainHandler.post {
            (callback as NBNavigationTaskCallback<Any?>).onError(exception)
        }
    }

    private fun dispatchErrorUnlessCancelled(
        callback: NBNavigationTaskCallback<*>,
        throwable: Throwable,
        cancellationRequested: AtomicBoolean,
    ) {
        // Builds the exception the same way as dispatchError, but the cancellation flag is checked
        // when the post runs.
        val error = NBNavigationErrorMapper.map(throwable)
        val exception = throwable as? NBNavigationApiException
            ?: NBNavigationApiException(error, throwable)
        mainHandler.post {
            if (!cancellationRequested.get()) {
                (callback as NBNavigationTaskCallback<Any?>).onError(exception)
            }
        }
    }

    private fun joinWarnings(vararg warnings: String?): String? {
        // Nulls are dropped and the rest joined with "; ". For example, (null, "a", "b") gives "a;
        // b", and all nulls give null, so the result never carries an empty warning.
        return warnings.filterNotNull().takeIf { it.isNotEmpty() }?.joinToString("; ")
    }

    private fun spatialRouteWarning(result: OfflineCountyQueryResult, error: Throwable?): String? {
        val warnings = ArrayList<String>(2)
        // Warns when the query was incomplete or reported any failure. With 5 matches and 2
        // failures whose first has code c, it reads "matched=5, failed=2; first=c:" followed by
        // that message cut to 256 characters.
        if (!result.isComplete || result.failures.isNotEmpty()) {
            val first = result.failures.firstOrNull()?.let {
                "; first=${it.errorCode}:${it.errorMessage.take(256)}"
            } ?: ""
            warnings.add(
                "county spatial query incomplete: matched=${result.counties.size}, failed=${result.failures.size}$first"
            )
        }
        if (error != null) {
            warnings.add("region catalog metadata unavailable: ${describeThrowable(error)}")
        }
        // Joins up to two parts with "; ", and returns null when neither applies.
        return warnings.takeIf { it.isNotEmpty() }?.joinToString("; ")
    }

    private fun catalogStatusWarning(prefix: String, status: String, lastSuccessfulSyncMs: Long): String? {
        // "ok" and "fresh", in any case, mean no warning. Anything else, including "unknown",
        // yields one.
        if (status.equals("ok", ignoreCase = true) || status.equals("fresh", ignoreCase = true)) {
            return null
        }
        // A blank status is shown as "empty", so the message never ends in a bare "status=".
        val shownStatus = if (status.isBlank()) "empty" else status
        return "$prefix region catalog cache status=$shownStatus, lastSuccessfulSyncMs=$lastSuccessfulSyncMs"
    }

    private fun buildAlignedRegionRows(
        catalog: OfflineRegionCatalog?,
        mapRegions: MapTileRegionListResult?
    ): List<OfflineRegionListRow> {
        // Both sides are indexed by region id. If an id repeats, the last entry wins, since
        // associateBy overwrites earlier keys.
        val leavesById = catalog?.leaves?.associateBy { it.regionId } ?: emptyMap()
        val itemsById = mapRegions?.regions?.associateBy { it.regionId } ?: emptyMap()
        // The union of ids, sorted ascending, gives one row per region. Catalog ids {3, 1} and map
        // ids {2, 3} yield rows 1, 2 and 3: row 3 has both a leaf and an item, while rows 1 and 2
        // each have one side null.
        return (leavesById.keys + itemsById.keys).toSortedSet().map { regionId ->
            val leaf = leavesById[regionId]
            val item = itemsById[regionId]
            // Non-blank route leaf fields win over map item fields (the item's country is its
            // adminL0), and adminL2 comes only from the leaf. The two size values stay separate,
            // so callers can tell route bytes from map bytes.
            OfflineRegionListRow(
                regionId,
                leaf,
                item,
                resolveDisplayName(leaf, item),
                leaf?.country?.takeIf { it.isNotBlank() } ?: item?.adminL0?.takeIf { it.isNotBlank() },
                leaf?.adminL1?.takeIf { it.isNotBlank() } ?: item?.adminL1?.takeIf { it.isNotBlank() },
                leaf?.adminL2?.takeIf { it.isNotBlank() },
                leaf?.adminL3?.takeIf { it.isNotBlank() } ?: item?.adminL3?.takeIf { it.isNotBlank() },
                leaf?.totalSizeBytes,
                item?.totalSizeBytes,
            )
        }
    }

    // Prefers the route leaf's display name, then the map tile item's name, then the id.
    private fun resolveDisplayName(leaf: OfflineRegionLeaf?, item: MapTileRegionListItem?): String {
        val leafName = leaf?.displayName?.takeIf { it.isNotBlank() }
        val itemName = item?.name?.takeIf { it.isNotBlank() }
        if (leafName != null) return leafName
        if (itemName != null) return itemName
        // Reached only when both names are blank or missing. If both inputs are null the id is 0,
        // giving "Region #0".
        val regionId = leaf?.regionId ?: item?.regionId ?: 0L
        return "Region #$regionId"
    }

    private fun describeThrowable(throwable: Throwable): String {
        // A null or blank message falls back to the class's simple name. The text is cut to 512
        // characters to keep warnings bounded.
        return (throwable.message?.takeIf { it.isNotBlank() } ?: throwable.javaClass.simpleName).take(512)
    }

    internal fun mergedRouteProgressListener(
        regionId: Long,
        onProgress: RegionDownloadProgressListener?
    ): RegionDownloadProgressListener {
        // The hub listener always receives progress. With no caller listener, the hub listener is
        // returned directly.
        val hub = OfflineProgressHub.progressListenerFor(regionId)
        return onProgress?.let { external ->
            RegionDownloadProgressListener { progress ->
                hub.onProgress(progress)
                // The hub is called first, then the caller. An exception from the hub call keeps
                // the caller from seeing that update.
                external.onProgress(progress)
            }
        } ?: hub
    }

    private fun validateDownloadNetworkBeforeSdkCall(
        prefix: String,
        policy: OfflineDownloadNetworkPolicy
    ): OfflinePrecheckException? {
        // A missing context or connectivity service blocks the call with its own error code
        // instead of letting the download go ahead unchecked.
        val cm = Garvevel.getApplicationContext()?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return OfflinePrecheckException(
                "offline.precheck.connectivity_service_unavailable",
                "$prefix blocked: connectivity service unavailable."
            )
        // Connectivity is checked before policy, so a disconnected device reports
        // network_disconnected even under WIFI_ONLY.
        if (!isNetworkConnected(cm)) {
            return OfflinePrecheckException(
                "offline.precheck.network_disconnected",
                "$prefix blocked: no active network. ${describeNetwork(cm)}"
            )
        }
        // ANY needs only a connected network.
        if (policy == OfflineDownloadNetworkPolicy.ANY) return null
        if (!matchesDownloadPolicy(cm, policy)) {
            return OfflinePrecheckException(
                "offline.precheck.download_policy_mismatch",
                "$prefix blocked: required network policy=$policy, current=${describeNetwork(cm)}"
            )
        }
        return null
    }

    private fun matchesDownloadPolicy(
        cm: ConnectivityManager,
        policy: OfflineDownloadNetworkPolicy
    ): Boolean {
        return try {
            // API 23 and up use NetworkCapabilities of the active network. Older versions use the
            // deprecated NetworkInfo type and the metered flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // No active network, or no capabilities for it, means the policy is not met.
                val active = cm.activeNetwork ?: return false
                val caps = cm.getNetworkCapabilities(active) ?: return false
                when (policy) {
                    OfflineDownloadNetworkPolicy.WIFI_ONLY ->
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    OfflineDownloadNetworkPolicy.UNMETERED ->
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                    OfflineDownloadNetworkPolicy.ANY -> true
                }
            } else {
                @Suppress("DEPRECATION")
                val active = cm.activeNetworkInfo ?: return false
                when (policy) {
                    OfflineDownloadNetworkPolicy.WIFI_ONLY ->
                        active.type == ConnectivityManager.TYPE_WIFI
                    OfflineDownloadNetworkPolicy.UNMETERED ->
                        !cm.isActiveNetworkMetered
                    OfflineDownloadNetworkPolicy.ANY -> true
                }
            }
        } catch (_: SecurityException) {
            // A SecurityException, such as one from a missing network-state permission, counts as
            // not matching, so the download is blocked.
            false
        }
    }

    /**
     * Like validateDownloadNetworkBeforeSdkCall but without a policy check. In this object it is
     * used only for forced region syncs.
     */
    private fun validateActiveNetworkBeforeSdkCall(prefix: String): OfflinePrecheckException? {
        val cm = Garvevel.getApplicationContext()?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return OfflinePrecheckException(
                "offline.precheck.connectivity_service_unavailable",
                "$prefix blocked: connectivity service unavailable."
            )
        if (isNetworkConnected(cm)) return null
        return OfflinePrecheckException(
            "offline.precheck.network_disconnected",
            "$prefix blocked: no active network. ${describeNetwork(cm)}"
        )
    }

    private fun isNetworkConnected(cm: ConnectivityManager): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val active = cm.activeNetwork ?: return false
                val caps = cm.getNetworkCapabilities(active) ?: return false
                // Connected here means the active network claims internet capability. It is not a
                // reachability test.
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } else {
                @Suppress("DEPRECATION")
                val active = cm.activeNetworkInfo ?: return false
                // On older versions a network that is still connecting also counts as connected.
                active.isConnectedOrConnecting
            }
        } catch (_: SecurityException) {
            // A SecurityException reports the network as disconnected.
            false
        }
    }

    private fun describeNetwork(cm: ConnectivityManager): String {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Builds a short text for error messages. A VPN over unmetered Wi-Fi, for example,
                // gives "network=wifi+vpn, metered=false, internet=true".
                val active = cm.activeNetwork ?: return "network=none"
                val caps = cm.getNetworkCapabilities(active) ?: return "network=unknown"
                val tags = buildList {
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("wifi")
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("cellular")
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("ethernet")
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("vpn")
                    // "other" appears only when none of the four checked transports matched.
                    if (isEmpty()) add("other")
                }
                // Metered is the inverse of NOT_METERED.
                val metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                val internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                "network=${tags.joinToString("+")}, metered=$metered, internet=$internet"
            } else {
                @Suppress("DEPRECATION")
                val active = cm.activeNetworkInfo ?: return "network=none"
                // Older versions map the legacy type to the same labels and report connected state
                // in place of internet capability.
                val kind = when (active.type) {
                    ConnectivityManager.TYPE_WIFI -> "wifi"
                    ConnectivityManager.TYPE_MOBILE -> "cellular"
                    ConnectivityManager.TYPE_ETHERNET -> "ethernet"
                    else -> "other"
                }
                "network=$kind, metered=${cm.isActiveNetworkMetered}, connected=${active.isConnectedOrConnecting}"
            }
        } catch (_: SecurityException) {
            "network=permission_denied"
        }
    }
}
