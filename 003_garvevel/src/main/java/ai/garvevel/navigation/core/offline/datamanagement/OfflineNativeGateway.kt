/*
 * Declares the boundary to native offline code: routing, reroute and Bamboo guidance requests,
 * region sync, download, deletion and boundary queries, tile-cache upkeep and diagnostics. Most
 * operations take the Long handle produced by nativeInit and exchange strings. Region country and
 * region listings instead return typed result objects. Only the two routing-cancel methods have
 * bodies; they forward to the reroute cancel and clear methods, so one pair of native slots serves
 * both.
 */
package ai.garvevel.navigation.core.offline.datamanagement

import ai.garvevel.navigation.core.offline.NativeRoutingProgressListener
import ai.garvevel.navigation.core.offline.region.OfflineRegionCatalog
import ai.garvevel.navigation.core.offline.region.OfflineRegionCountriesResult
import ai.garvevel.navigation.core.offline.region.RegionDownloadProgressListener

/**
 * Native offline routing and region-data operations, keyed by the handle returned from [nativeInit].
 */
interface OfflineNativeGateway {
    /**
     * The returned handle is the first argument of every later per-instance call in this
     * interface.
     */
    fun nativeInit(configJson: String): Long
    fun nativeRequest(
        handle: Long,
        action: String,
        requestJson: String,
        progressListener: NativeRoutingProgressListener?,
    ): String
    fun nativeRerouteToOriginalRoute(
        handle: Long,
        requestJson: String,
        progressListener: NativeRoutingProgressListener?,
    ): String
    fun nativeRerouteCancel(handle: Long)
    fun nativeRerouteClearCancel(handle: Long)

    /** Bamboo uses the same native cancel/clear JNI slots. */
    fun nativeCancelRouting(handle: Long) {
        // Cancelling routing is the same operation as cancelling a reroute, so an implementation
        // only has to supply nativeRerouteCancel.
        nativeRerouteCancel(handle)
    }

    fun nativeClearRoutingCancel(handle: Long) {
        // This mirrors nativeCancelRouting: clearing a routing cancel clears the reroute cancel
        // state.
        nativeRerouteClearCancel(handle)
    }

    fun nativeProcessBambooEnvelope(
        handle: Long,
        routeJson: String,
        guidanceConfigJson: String,
        resourcesDir: String?,
    ): String
    fun nativeSyncRegionList(handle: Long, regionsApiBase: String, syncMode: String): String
    fun nativeListRegionCountries(handle: Long): OfflineRegionCountriesResult
    fun nativeListRegions(handle: Long, countries: Array<String>?): OfflineRegionCatalog
    fun nativePrefetchRegionTiles(
        handle: Long,
        regionId: Long,
        regionsApiBase: String,
        tilesApiBase: String,
        requestTimestampMs: Long,
        progressListener: RegionDownloadProgressListener?,
    ): String
    fun nativeDeleteRegionData(handle: Long, regionId: Long): String
    fun nativePauseRegionDownload(handle: Long, regionId: Long): String
    fun nativeCancelRegionDownload(handle: Long, regionId: Long): String
    fun nativeFetchRegionDetail(handle: Long, regionId: Long, regionsApiBase: String): String
    fun nativeGetRegionBoundary(handle: Long, regionId: Long): String
    fun nativeGetInstalledRegionBoundaries(handle: Long): String
    fun nativeGetInstalledRegionBoundaryFeatureCollection(handle: Long): String
    fun nativeClearTileCache(handle: Long)
    fun nativeInvalidateRoutingData(handle: Long)
    fun nativeReclaimTileDiskIfBloated(handle: Long): String
    fun nativeReclaimTileDiskSpace(handle: Long): String
    fun nativeShutdown(handle: Long)
    fun nativeHealthCheck(handle: Long): String
    fun nativeVerifyRouteCorridor(
        handle: Long,
        originLat: Double,
        originLon: Double,
        destLat: Double,
        destLon: Double,
        bufferDeg: Double,
    ): String
    /**
     * Unlike the rest, this method and the version queries below take no handle, so they do not
     * depend on nativeInit having run.
     */
    fun nativeSnapToRoute(handle: Long, requestJson: String, requestToken: Long): String
    fun nativeCancelSnapToRoute(handle: Long, requestToken: Long)
    fun nativeQueryCounties(handle: Long, regionsApiBase: String, requestJson: String): String
    fun nativeCancelCountyQuery(handle: Long)
    fun nativeEarthRadiusMeters(): Double
    fun nativeBuildConfig(tileExtractPath: String, tileDirPath: String): String
    fun nativeSdkVersion(): String
    fun nativeEngineVersion(): String
    fun nativeNativeBuildVersion(): String
}
