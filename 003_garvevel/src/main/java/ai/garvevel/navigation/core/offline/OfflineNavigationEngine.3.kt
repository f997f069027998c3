/*
 * Runs offline routing queries (matrix, isochrone, locate and route-corridor checks) against a
 * native engine identified by nativeHandle, and offers static helpers that build the engine config
 * and read version strings. Each suspend query moves to Dispatchers.IO and then takes the shared
 * routingMutex, so native requests on this engine run one at a time. Each query passes an action
 * code and JSON to gateway.nativeRequest, and NativeException is turned into NavigationException.
 * cancelReroute skips the lock entirely.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.datamanagement.OfflineNativeGateway
import ai.garvevel.navigation.core.offline.models.Location
import ai.garvevel.navigation.core.offline.models.RequestBuilder
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class OfflineNavigationEngine(
    internal val gateway: OfflineNativeGateway,
    private val routingMutex: Mutex,
    private val scope: CoroutineScope,
) : OfflineNavigationSdk {

    // Native engine handle; 0 while no engine is loaded.
    internal var nativeHandle: Long = 0L

    companion object {
        /**
         * Builds the native engine configuration for the given tile paths and augments it.
         *
         * @param tileExtractPath path to tile extract archive.
         * @param tileDirPath path to extracted tile directory.
         */
        fun buildConfig(tileExtractPath: String, tileDirPath: String): String {
            // A new NativeBridge is created on every companion call, and the raw native config is
            // only returned after OfflineValhallaConfigAugment has rewritten it.
            val raw = NativeBridge().nativeBuildConfig(tileExtractPath, tileDirPath)
            return OfflineValhallaConfigAugment.augment(raw)
        }

        fun getSdkVersion(): String = NativeBridge().nativeSdkVersion()

        fun getEngineVersion(): String = NativeBridge().nativeEngineVersion()

        fun getNativeBuildVersion(): String = NativeBridge().nativeNativeBuildVersion()
    }

    override fun cancelReroute() {
        // The handle is copied to a local so the zero check and the native call use the same
        // value.
        val h = nativeHandle
        // With no engine loaded, cancelling does nothing.
        if (h == 0L) return
        // This call does not take routingMutex, so it never waits behind a query that holds the
        // lock.
        try {
            gateway.nativeRerouteCancel(h)
        } catch (e: Exception) {
            Log.w("valhalla_mobile", "cancelReroute native failed: ${e.message}")
        }
    }

    override suspend fun matrix(request: OfflineMatrixRequest): OfflineMatrixResult = withContext(Dispatchers.IO) {
        // The dispatcher switch comes before the lock, so the blocking native call and any time
        // spent waiting for the mutex both happen on IO threads.
        routingMutex.withLock {
            // This runs after the lock is taken and before nativeHandle is read.
            requireDataLoaded()
            try {
                val json = gateway.nativeRequest(
                    nativeHandle,
                    ActionType.SOURCES_TO_TARGETS.value,
                    request.toJson(),
                    null,
                )
                OfflineMatrixResult.fromJson(json)
            } catch (e: NativeException) {
                throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
            }
        }
    }

    override suspend fun isochrone(request: OfflineIsochroneRequest): OfflineIsochroneResult = withContext(Dispatchers.IO) {
        routingMutex.withLock {
            requireDataLoaded()
            try {
                val json = gateway.nativeRequest(
                    nativeHandle,
                    ActionType.ISOCHRONE.value,
                    request.toJson(),
                    null,
                )
                // The response JSON is handed to the result constructor rather than to a fromJson
                // parser as in matrix.
                OfflineIsochroneResult(json)
            } catch (e: NativeException) {
                throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
            }
        }
    }

    /**
     * Checks whether [originLat]/[originLon] and [destLat]/[destLon] lie on a continuous
     * path within [bufferDeg] degrees.
     *
     * Uses the same serialized routing lock as [matrix]/[isochrone].
     */
    suspend fun verifyRouteCorridor(
        originLat: Double,
        originLon: Double,
        destLat: Double,
        destLon: Double,
        bufferDeg: Double,
    ): RouteCorridorVerification = withContext(Dispatchers.IO) {
        routingMutex.withLock {
            // The locked variant expects routingMutex to be held already.
            verifyRouteCorridorLocked(originLat, originLon, destLat, destLon, bufferDeg)
        }
    }

    /**
     * Raw Valhalla `locate` response JSON for the given [locations].
     */
    suspend fun locate(
        locations: List<Location>,
        costing: String,
        locationRadiusM: Int,
        searchCutoffM: Int?,
        minimumReachability: Int?,
    ): String = withContext(Dispatchers.IO) {
        routingMutex.withLock {
            requireDataLoaded()
            // The query is built only after requireDataLoaded returns.
            val query = RequestBuilder.locateRequest(locations, costing, locationRadiusM, searchCutoffM, minimumReachability)
            try {
                // The locate response string is returned exactly as the gateway gives it.
                gateway.nativeRequest(nativeHandle, ActionType.LOCATE.value, query, null)
            } catch (e: NativeException) {
                throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
            }
        }
    }

}
