package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.kits.directions.models.RouteRequestParams
import ai.garvevel.navigation.core.navigator.NavProgress
import ai.garvevel.navigation.core.offline.region.OfflineCountyQueryOptions
import ai.garvevel.navigation.core.offline.region.OfflineCountyQueryProgressListener
import ai.garvevel.navigation.core.offline.region.OfflineCountyQueryResult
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
import ai.garvevel.navigation.core.offline.region.OfflineTileDiskReclaimResult
import ai.garvevel.navigation.core.offline.region.RegionDownloadProgressListener
import ai.garvevel.navigation.core.offline.region.RegionListSyncMode
import ai.garvevel.navigation.core.routefetcher.GarvevelReroutingCallback
import ai.garvevel.navigation.core.routefetcher.GarvevelRoutingCallback

import android.content.Context
import android.location.Location

/**
 * Facade for offline navigation: region catalog and downloads, routing, reroute, matrix/isochrone, map tiles and lifecycle.
 */
public interface OfflineNavigationSdk {

    /**
     * Initializes the SDK. Call before the other APIs.
     *
     * @param context Android Context
     * @param config Optional initialization configuration
     */
    public suspend fun initialize(
        context: Context,
        config: OfflineInitializeConfig = OfflineInitializeConfig()
    )

    /**
     * Clears cached offline data.
     */
    public suspend fun clearTileCache()

    /**
     * Handles process memory pressure.
     *
     * @param level [MemoryPressureLevel], defaults to [MemoryPressureLevel.Aggressive]
     */
    public suspend fun handleMemoryPressure(
        level: MemoryPressureLevel = MemoryPressureLevel.Aggressive
    )

    /**
     * Reclaims map tile disk space when the tile storage on disk is bloated.
     */
    public suspend fun reclaimTileDiskIfBloated(): OfflineTileDiskReclaimResult

    /**
     * Reclaims map tile disk space.
     */
    public suspend fun reclaimTileDiskSpace(): OfflineTileDiskReclaimResult

    /**
     * Synchronizes the installed regions with the server side.
     *
     * @param syncMode [RegionListSyncMode], defaults to [RegionListSyncMode.AUTO]
     */
    public suspend fun syncRegionList(
        syncMode: RegionListSyncMode = RegionListSyncMode.AUTO
    ): OfflineRegionListSyncResult

    /**
     * Lists the countries available in the region catalog.
     */
    public suspend fun listRegionCountries(): OfflineRegionCountriesResult

    /**
     * Gets the current region catalog (not the installed regions).
     *
     * @param countries Optional country filter, null by default
     */
    public suspend fun listRegions(countries: List<String>? = null): OfflineRegionCatalog

    /**
     * Downloads a region.
     *
     * @param regionId Region ID
     * @param requestTimestampMs Request timestamp, 0 by default
     * @param onProgress Optional progress listener
     */
    public suspend fun downloadRegion(
        regionId: Long,
        requestTimestampMs: Long = 0L,
        onProgress: RegionDownloadProgressListener? = null
    ): OfflineRegionDownloadResult

    /**
     * Pauses the download of [regionId].
     */
    public suspend fun pauseRegionDownload(regionId: Long): OfflineRegionPauseResult

    /**
     * Resumes the download of [regionId].
     *
     * @param onProgress Same as [downloadRegion]
     */
    public suspend fun resumeRegionDownload(
        regionId: Long,
        requestTimestampMs: Long = 0L,
        onProgress: RegionDownloadProgressListener? = null,
    ): OfflineRegionDownloadResult

    /**
     * Requests cancellation of the queued or in-progress download for [regionId].
     */
    public suspend fun cancelRegionDownload(regionId: Long): OfflineRegionCancelResult

    /**
     * Deletes locally installed data for [regionId].
     */
    public suspend fun deleteRegionData(regionId: Long): OfflineRegionDeleteResult

    /** Returns a snapshot of the region download queue. */
    public fun regionDownloadQueueSnapshot(): OfflineRegionDownloadQueueSnapshot

    /**
     * Fetches the detail of a single region.
     */
    public suspend fun fetchRegionDetail(regionId: Long): OfflineRegionDetailSummary

    /**
     * Returns the region boundary for [regionId].
     *
     * @param fetchDetailIfMissing Whether to fetch the region detail when no boundary is available, true by default
     */
    public suspend fun getRegionBoundary(
        regionId: Long,
        fetchDetailIfMissing: Boolean = true,
    ): OfflineRegionBoundary

    /**
     * Returns the boundaries of the installed regions.
     */
    public suspend fun getInstalledRegionBoundaries(): List<OfflineRegionBoundary>

    /**
     * Returns the boundaries of the installed regions as a GeoJSON FeatureCollection.
     */
    public suspend fun getInstalledRegionBoundaryFeatureCollection(): String

    /**
     * Catalog regions (counties) that lie within [radiusMeters] of the given point.
     */
    public suspend fun getCountiesInRadius(
        latitude: Double,
        longitude: Double,
        radiusMeters: Double,
        options: OfflineCountyQueryOptions = OfflineCountyQueryOptions(),
        onProgress: OfflineCountyQueryProgressListener? = null,
    ): OfflineCountyQueryResult

    /**
     * Catalog regions (counties) that the geometry of [route] passes through.
     */
    public suspend fun getCountiesAlongRoute(
        route: DirectionsRoute,
        options: OfflineCountyQueryOptions = OfflineCountyQueryOptions(),
        onProgress: OfflineCountyQueryProgressListener? = null,
    ): OfflineCountyQueryResult

    /**
     * Cancels the running county query.
     */
    public fun cancelCountyQuery()

    /**
     * Route planning for [params]; the result is delivered to [callback].
     */
    public fun getRoute(params: RouteRequestParams, callback: GarvevelRoutingCallback)

    /**
     * Cancels the current route request.
     */
    public fun cancelRoute()

    /**
     * Registers the route progress listener, set to `null` to unregister.
     */
    public fun setRouteProgressListener(listener: RouteProgressListener?)

    /**
     * Distance matrix query.
     */
    public suspend fun matrix(request: OfflineMatrixRequest): OfflineMatrixResult

    /**
     * Isochrone query.
     */
    public suspend fun isochrone(request: OfflineIsochroneRequest): OfflineIsochroneResult

    /**
     * Reroutes from [lastOnRoutePosition] along [baseRoute].
     *
     * @param callOptions Per-call fallback options; fields left null use the tuning defaults.
     */
    public fun reroute(
        baseRoute: DirectionsRoute,
        params: RouteRequestParams,
        lastOnRoutePosition: Location,
        routeProgress: NavProgress,
        callback: GarvevelReroutingCallback,
        callOptions: OfflineRerouteCallOptions = OfflineRerouteCallOptions()
    )

    /**
     * Cancels the current reroute.
     */
    public fun cancelReroute()

    /** Registers the reroute progress listener; set to `null` to unregister. */
    public fun setRerouteProgressListener(listener: RerouteProgressListener?)

    /**
     * Health check: returns a status snapshot.
     */
    public suspend fun healthCheck(): HealthStatus

    /**
     * Lifecycle close; call before the app releases the SDK entry point.
     */
    public suspend fun shutdown()
}
