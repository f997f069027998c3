/*
 * Binds the OfflineNativeGateway contract to functions implemented in the valhalla_mobile_jni
 * library. The library is loaded once, when the class is first initialised. Callers first obtain a
 * Long handle from nativeInit and pass it to almost every other call. Long-running calls accept
 * nullable progress listeners, and several operations come in start and cancel pairs. Most results
 * come back as strings; the region listing calls return typed objects built on the native side.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.datamanagement.OfflineNativeGateway
import ai.garvevel.navigation.core.offline.region.OfflineRegionCatalog
import ai.garvevel.navigation.core.offline.region.OfflineRegionCountriesResult
import ai.garvevel.navigation.core.offline.region.RegionDownloadProgressListener

/**
 * Every member is external, so behaviour lives entirely in native code. A missing native symbol
 * only fails when that particular method is called.
 */
internal class NativeBridge : OfflineNativeGateway {
    /**
     * Returns the Long handle that the other handle-taking methods expect as their first argument.
     */
    override external fun nativeInit(configJson: String): Long
    override external fun nativeShutdown(handle: Long)
    override external fun nativeRequest(
        handle: Long,
        action: String,
        requestJson: String,
        progressListener: NativeRoutingProgressListener?,
    ): String
    override external fun nativeReclaimTileDiskSpace(handle: Long): String
    override external fun nativeReclaimTileDiskIfBloated(handle: Long): String
    /**
     * The caller-chosen requestToken is the same value that nativeCancelSnapToRoute takes, so one
     * specific snap request can be cancelled.
     */
    override external fun nativeSnapToRoute(handle: Long, requestJson: String, requestToken: Long): String
    override external fun nativeCancelSnapToRoute(handle: Long, requestToken: Long)
    override external fun nativeRerouteToOriginalRoute(
        handle: Long,
        requestJson: String,
        progressListener: NativeRoutingProgressListener?,
    ): String
    /**
     * This call and nativeRerouteClearCancel both act on the handle alone, with no request token,
     * unlike the snap-to-route cancel.
     */
    override external fun nativeRerouteCancel(handle: Long)
    override external fun nativeRerouteClearCancel(handle: Long)
    /**
     * This is not an override, so it is reachable only through a NativeBridge reference, not
     * through OfflineNativeGateway.
     */
    external fun nativeInvalidateRoutingData(handle: Long)
    override external fun nativeClearTileCache(handle: Long)
    override external fun nativeHealthCheck(handle: Long): String
    override external fun nativeBuildConfig(tileExtractPath: String, tileDirPath: String): String
    override external fun nativeVerifyRouteCorridor(
        handle: Long,
        originLat: Double,
        originLon: Double,
        destLat: Double,
        destLon: Double,
        bufferDeg: Double,
    ): String
    /**
     * This and the next three version and constant queries take no handle, so they can run before
     * nativeInit.
     */
    override external fun nativeSdkVersion(): String
    override external fun nativeEngineVersion(): String
    override external fun nativeEarthRadiusMeters(): Double
    override external fun nativeNativeBuildVersion(): String
    override external fun nativeSyncRegionList(
        handle: Long,
        regionsApiBase: String,
        syncMode: String,
    ): String
    override external fun nativeListRegionCountries(handle: Long): OfflineRegionCountriesResult
    override external fun nativeListRegions(handle: Long, countries: Array<String>?): OfflineRegionCatalog
    override external fun nativePrefetchRegionTiles(
        handle: Long,
        regionId: Long,
        regionsApiBase: String,
        tilesApiBase: String,
        requestTimestampMs: Long,
        progressListener: RegionDownloadProgressListener?,
    ): String
    override external fun nativeDeleteRegionData(handle: Long, regionId: Long): String
    override external fun nativePauseRegionDownload(handle: Long, regionId: Long): String
    override external fun nativeCancelRegionDownload(handle: Long, regionId: Long): String
    override external fun nativeFetchRegionDetail(
        handle: Long,
        regionId: Long,
        regionsApiBase: String,
    ): String
    override external fun nativeQueryCounties(handle: Long, regionsApiBase: String, requestJson: String): String
    override external fun nativeCancelCountyQuery(handle: Long)
    override external fun nativeGetRegionBoundary(handle: Long, regionId: Long): String
    override external fun nativeGetInstalledRegionBoundaries(handle: Long): String
    override external fun nativeGetInstalledRegionBoundaryFeatureCollection(handle: Long): String

    /**
     * Like nativeInvalidateRoutingData, this is outside the gateway interface and is visible only
     * inside the module.
     */
    internal external fun nativeLoadData(handle: Long, dataRoot: String)

    companion object {
        init {
            // This runs in the static initialiser, so the library is loaded before any external
            // method can be invoked. If it cannot be loaded, class initialisation fails with
            // UnsatisfiedLinkError.
            System.loadLibrary("valhalla_mobile_jni")
        }
    }
}
