/*
 * Implements the offline gateway by binding its methods to native code in the valhalla_mobile_jni
 * library. nativeInit turns a config string into a Long handle, and almost every other call takes
 * that handle as its first argument. Most calls exchange strings. Routing and region prefetch can
 * report progress through optional listeners, and reroute and region downloads have their own
 * cancel calls.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.datamanagement.OfflineNativeGateway
import ai.garvevel.navigation.core.offline.region.OfflineRegionCatalog
import ai.garvevel.navigation.core.offline.region.OfflineRegionCountriesResult
import ai.garvevel.navigation.core.offline.region.RegionDownloadProgressListener

internal class NativeBridge : OfflineNativeGateway {
    companion object {
        /**
         * Runs as a static initializer when NativeBridge is first initialized. The library is
         * therefore loaded before any external method here is invoked, and if it cannot be loaded,
         * class initialization fails.
         */
        init {
            System.loadLibrary("valhalla_mobile_jni")
        }
    }

    external override fun nativeInit(configJson: String): Long
    /**
     * Unlike the others, this is not a gateway override, so callers can reach it only through a
     * NativeBridge reference.
     */
    internal external fun nativeLoadData(handle: Long, dataRoot: String)
    external override fun nativeClearTileCache(handle: Long)
    external override fun nativeInvalidateRoutingData(handle: Long)
    external override fun nativeReclaimTileDiskIfBloated(handle: Long): String
    external override fun nativeReclaimTileDiskSpace(handle: Long): String
    /**
     * Acts as a generic entry point: the action string selects the operation, both request and
     * result are strings, and the listener may be null.
     */
    external override fun nativeRequest(
        handle: Long,
        action: String,
        requestJson: String,
        progressListener: NativeRoutingProgressListener?,
    ): String
    external override fun nativeRerouteToOriginalRoute(
        handle: Long,
        requestJson: String,
        progressListener: NativeRoutingProgressListener?,
    ): String
    external override fun nativeRerouteCancel(handle: Long)
    external override fun nativeRerouteClearCancel(handle: Long)
    external override fun nativeProcessBambooEnvelope(
        handle: Long,
        routeJson: String,
        guidanceConfigJson: String,
        resourcesDir: String?,
    ): String

    external override fun nativeSyncRegionList(
        handle: Long,
        regionsApiBase: String,
        syncMode: String,
    ): String
    /**
     * These two calls return typed Kotlin objects built on the native side instead of strings.
     */
    external override fun nativeListRegionCountries(handle: Long): OfflineRegionCountriesResult
    /**
     * The countries array and each of its entries may be null.
     */
    external override fun nativeListRegions(
        handle: Long,
        countries: Array<String>?,
    ): OfflineRegionCatalog
    /**
     * Takes separate region and tile API bases plus a caller-supplied millisecond timestamp. The
     * progress listener may be null.
     */
    external override fun nativePrefetchRegionTiles(
        handle: Long,
        regionId: Long,
        regionsApiBase: String,
        tilesApiBase: String,
        requestTimestampMs: Long,
        progressListener: RegionDownloadProgressListener?,
    ): String
    external override fun nativeDeleteRegionData(handle: Long, regionId: Long): String
    external override fun nativePauseRegionDownload(handle: Long, regionId: Long): String
    external override fun nativeCancelRegionDownload(handle: Long, regionId: Long): String
    external override fun nativeFetchRegionDetail(
        handle: Long,
        regionId: Long,
        regionsApiBase: String,
    ): String
    external override fun nativeGetRegionBoundary(handle: Long, regionId: Long): String
    external override fun nativeGetInstalledRegionBoundaries(handle: Long): String
    external override fun nativeGetInstalledRegionBoundaryFeatureCollection(handle: Long): String
    external override fun nativeShutdown(handle: Long)
    external override fun nativeHealthCheck(handle: Long): String
    /**
     * Origin and destination go in as separate latitude and longitude doubles, along with a buffer
     * value.
     */
    external override fun nativeVerifyRouteCorridor(
        handle: Long,
        originLat: Double,
        originLon: Double,
        destLat: Double,
        destLon: Double,
        bufferDeg: Double,
    ): String
    /**
     * This call takes no handle, and neither do the three version calls after it, so they can be
     * called without first getting a handle from nativeInit.
     */
    external override fun nativeSnapToRoute(handle: Long, requestJson: String, requestToken: Long): String
    external override fun nativeCancelSnapToRoute(handle: Long, requestToken: Long)
    external override fun nativeQueryCounties(handle: Long, regionsApiBase: String, requestJson: String): String
    external override fun nativeCancelCountyQuery(handle: Long)
    external override fun nativeEarthRadiusMeters(): Double
    external override fun nativeBuildConfig(tileExtractPath: String, tileDirPath: String): String
    external override fun nativeSdkVersion(): String
    external override fun nativeEngineVersion(): String
    external override fun nativeNativeBuildVersion(): String
}
