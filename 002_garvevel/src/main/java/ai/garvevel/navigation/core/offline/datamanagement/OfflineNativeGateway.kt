/*
 * Declares an internal gateway to native engine calls, passing JSON and plain strings in and
 * mostly getting strings back. All per-instance calls take a Long handle, the same type nativeInit
 * returns, while nativeBuildConfig and the three version queries need none. Region listing is the
 * exception to string results, returning typed catalog and country objects.
 */
package ai.garvevel.navigation.core.offline.datamanagement

import ai.garvevel.navigation.core.offline.region.OfflineRegionCatalog
import ai.garvevel.navigation.core.offline.region.OfflineRegionCountriesResult
import ai.garvevel.navigation.core.offline.region.RegionDownloadProgressListener

internal interface OfflineNativeGateway {
    fun nativeInit(configJson: String): Long
    fun nativeClearTileCache(handle: Long)
    fun nativeInvalidateRoutingData(handle: Long)
    fun nativeReclaimTileDiskIfBloated(handle: Long): String
    fun nativeReclaimTileDiskSpace(handle: Long): String
    /**
     * Generic dispatch: the action string selects the operation and requestJson carries its
     * arguments, with the reply returned as a string.
     */
    fun nativeRequest(handle: Long, action: String, requestJson: String): String
    fun nativeRerouteToOriginalRoute(handle: Long, requestJson: String): String
    /**
     * The four trailing parameters are nullable strings, so only the handle and routeJson must be
     * given.
     */
    fun nativeProcessBambooEnvelope(
        handle: Long,
        routeJson: String,
        lang: String?,
        unit: String?,
        countryCode: String?,
        resourcesDir: String?
    ): String
    fun nativeSyncRegionList(handle: Long, regionsApiBase: String, syncMode: String): String
    fun nativeListRegionCountries(handle: Long): OfflineRegionCountriesResult
    /**
     * countries is nullable, so callers may pass null instead of a filter array.
     */
    fun nativeListRegions(handle: Long, countries: Array<String>?): OfflineRegionCatalog
    /**
     * progressListener is nullable, so a prefetch can run without progress callbacks.
     */
    fun nativePrefetchRegionTiles(
        handle: Long,
        regionId: Long,
        regionsApiBase: String,
        tilesApiBase: String,
        requestTimestampMs: Long,
        progressListener: RegionDownloadProgressListener?
    ): String
    fun nativeDeleteRegionData(handle: Long, regionId: Long): String
    fun nativePauseRegionDownload(handle: Long, regionId: Long): String
    fun nativeCancelRegionDownload(handle: Long, regionId: Long): String
    fun nativeFetchRegionDetail(
        handle: Long, regionId: Long, regionsApiBase: String
    ): String

    fun nativeGetRegionBoundary(handle: Long, regionId: Long): String
    fun nativeShutdown(handle: Long)
    fun nativeHealthCheck(handle: Long): String
    fun nativeVerifyRouteCorridor(
        handle: Long,
        originLat: Double,
        originLon: Double,
        destLat: Double,
        destLon: Double,
        bufferDeg: Double
    ): String

    fun nativeBuildConfig(tileExtractPath: String, tileDirPath: String): String
    fun nativeSdkVersion(): String
    fun nativeEngineVersion(): String
    fun nativeNativeBuildVersion(): String
}
