/*
 * Declares the contract for an on-device navigation engine. It covers initialization, health and
 * shutdown; tile cache upkeep and memory pressure; and syncing, listing, downloading, pausing,
 * cancelling and deleting regions. It also covers route, matrix, isochrone and reroute requests.
 * Most members are suspend functions that need a coroutine. getRoute and reroute report through
 * callbacks instead, and the download queue snapshot is read directly.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.kits.directions.models.RouteRequestParams
import ai.garvevel.navigation.core.navigator.NavProgress
import ai.garvevel.navigation.core.offline.region.OfflineRegionBoundary
import ai.garvevel.navigation.core.offline.region.OfflineRegionCancelResult
import ai.garvevel.navigation.core.offline.region.OfflineRegionCatalog
import ai.garvevel.navigation.core.offline.region.OfflineRegionCountriesResult
import ai.garvevel.navigation.core.offline.region.OfflineRegionDeleteResult
import ai.garvevel.navigation.core.offline.region.OfflineRegionDetailSummary
import ai.garvevel.navigation.core.offline.region.OfflineRegionDownloadQueueSnapshot
import ai.garvevel.navigation.core.offline.region.OfflineRegionDownloadResult
import ai.garvevel.navigation.core.offline.region.OfflineRegionListSyncResult
import ai.garvevel.navigation.core.offline.region.OfflineRegionPauseResult
import ai.garvevel.navigation.core.offline.region.RegionDownloadProgressListener
import ai.garvevel.navigation.core.offline.region.RegionListSyncMode
import ai.garvevel.navigation.core.routefetcher.GarvevelReroutingCallback
import ai.garvevel.navigation.core.routefetcher.GarvevelRoutingCallback

import android.content.Context
import android.location.Location

interface OfflineNavigationSdk {
    /**
     * The config defaults to a fresh OfflineInitializeConfig, so a caller can initialize with only
     * a context.
     */
    suspend fun initialize(context: Context, config: OfflineInitializeConfig = OfflineInitializeConfig())
    suspend fun trimTileCache()
    suspend fun clearTileCache()
    /**
     * When no level is passed, MemoryPressureLevel.Aggressive is used.
     */
    suspend fun handleMemoryPressure(level: MemoryPressureLevel = MemoryPressureLevel.Aggressive)

    /**
     * When no sync mode is passed, RegionListSyncMode.AUTO is used.
     */
    suspend fun syncRegionList(syncMode: RegionListSyncMode = RegionListSyncMode.AUTO): OfflineRegionListSyncResult

    suspend fun listRegionCountries(): OfflineRegionCountriesResult

    /**
     * A null country list is the default, which leaves the filter unset.
     */
    suspend fun listRegions(countries: List<String>? = null): OfflineRegionCatalog

    /**
     * requestTimestampMs defaults to 0 and onProgress to null, so both a timestamp and progress
     * reporting are optional.
     */
    suspend fun downloadRegion(
        regionId: Long,
        requestTimestampMs: Long = 0L,
        onProgress: RegionDownloadProgressListener? = null,
    ): OfflineRegionDownloadResult

    suspend fun pauseRegionDownload(regionId: Long): OfflineRegionPauseResult

    /**
     * Takes the same optional timestamp and listener as downloadRegion and returns the same result
     * type.
     */
    suspend fun resumeRegionDownload(
        regionId: Long,
        requestTimestampMs: Long = 0L,
        onProgress: RegionDownloadProgressListener? = null,
    ): OfflineRegionDownloadResult

    suspend fun cancelRegionDownload(regionId: Long): OfflineRegionCancelResult

    suspend fun deleteRegionData(regionId: Long): OfflineRegionDeleteResult

    /**
     * This is not a suspend function, so the snapshot can be read without a coroutine.
     */
    fun regionDownloadQueueSnapshot(): OfflineRegionDownloadQueueSnapshot

    suspend fun fetchRegionDetail(regionId: Long): OfflineRegionDetailSummary

    /**
     * fetchDetailIfMissing defaults to true.
     */
    suspend fun getRegionBoundary(
        regionId: Long,
        fetchDetailIfMissing: Boolean = true,
    ): OfflineRegionBoundary

    fun getRoute(params: RouteRequestParams, callback: GarvevelRoutingCallback)
    suspend fun matrix(request: OfflineMatrixRequest): OfflineMatrixResult
    suspend fun isochrone(request: OfflineIsochroneRequest): OfflineIsochroneResult
    /**
     * The caller supplies the last on-route position. LastOnRouteResolver in this package can
     * choose it from a candidate, a last known location or the current fix.
     */
    fun reroute(baseRoute: DirectionsRoute, params: RouteRequestParams, lastOnRoutePosition: Location, routeProgress: NavProgress, callback: GarvevelReroutingCallback)
    suspend fun healthCheck(): HealthStatus
    suspend fun shutdown()
}
