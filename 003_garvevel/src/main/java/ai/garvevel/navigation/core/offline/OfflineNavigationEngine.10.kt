/*
 * Wraps a native offline navigation engine behind suspend calls, keeping its numeric handle and
 * session settings as mutable fields. Every call that touches the handle runs on the IO dispatcher
 * while holding routingMutex, so native code is never entered by two coroutines at once. Shutdown
 * first drains the region download coordinator, then, under the same lock, releases the handle and
 * resets the state and the session strings. Companion helpers create a new NativeBridge on each
 * call to read versions or build a config.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.datamanagement.OfflineNativeGateway
import ai.garvevel.navigation.core.offline.region.RegionDownloadCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class OfflineNavigationEngine private constructor(
    private val gateway: OfflineNativeGateway,
) : OfflineNavigationSdk {

    /**
     * Zero means no native engine is held. Shutdown calls nativeShutdown only when this is
     * non-zero, so a second shutdown does not release the handle twice.
     */
    private var nativeHandle = 0L
    /**
     * Volatile so that reads made outside the mutex see the latest lifecycle step.
     */
    @Volatile private var state = EngineState.CREATED

    @Volatile
    private var regionsApiBase: String = ""

    @Volatile
    private var tilesApiBase: String = ""

private var downloadCoordinator: RegionDownloadCoordinator? = null

@Volatile
private var sessionCountryCode: String = ""

@Volatile
private var sessionBambooResourcesDir: String = ""

/** Serializes calls that use the native handle. */
private val routingMutex = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Reads the native JSON status under the lock and parses it. A NativeException is rethrown as
     * a NavigationException built from its error code and error JSON.
     */
    override suspend fun healthCheck(): HealthStatus = withContext(Dispatchers.IO) {
        routingMutex.withLock {
            try {
                HealthStatus.fromJson(gateway.nativeHealthCheck(nativeHandle))
            } catch (e: NativeException) {
                throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
            }
        }
    }

    /** Drains pending region downloads, then releases the native engine and clears session state. */
    override suspend fun shutdown() {
        withContext(Dispatchers.IO) {
            // The coordinator is drained and its reference dropped before the lock is taken.
            downloadCoordinator?.shutdownAndDrain()
            downloadCoordinator = null
            routingMutex.withLock {
                if (nativeHandle != 0L) {
                    gateway.nativeShutdown(nativeHandle)
                    nativeHandle = 0L
                }
                // Set even when no handle was held, so shutting down an engine that never
                // initialized still ends in SHUTDOWN.
                state = EngineState.SHUTDOWN
                regionsApiBase = ""
                tilesApiBase = ""
                sessionCountryCode = ""
                sessionBambooResourcesDir = ""
            }
        }
    }

    internal enum class EngineState {
        CREATED, INITIALIZED, DATA_LOADED, SHUTDOWN
    }

    companion object {
        /**
         * Native code builds a JSON config from the two paths, and the result goes through
         * OfflineValhallaConfigAugment before it is returned.
         */
        fun buildConfig(tileExtractPath: String, tileDirPath: String): String {
            val jsonPatch = NativeBridge().nativeBuildConfig(tileExtractPath, tileDirPath)
            return OfflineValhallaConfigAugment.augment(jsonPatch)
        }

        /** SDK library version reported by the native library. */
        @JvmStatic
        fun getSdkVersion(): String = NativeBridge().nativeSdkVersion()

        @JvmStatic
        fun getEngineVersion(): String = NativeBridge().nativeEngineVersion()

        @JvmStatic
        fun getNativeBuildVersion(): String = NativeBridge().nativeNativeBuildVersion()
    }

    /** Output of a native reroute together with its request payload and contexts. */
    private data class RerouteNativeResult(
        val rerouteJson: String,
        val requestPayload: String,
        val preparedContext: PreparedRerouteContext?,
        val fallbackContext: PreparedLegEndFallbackContext?,
        val fullReplacement: FullRouteReplacementExecutor.Result? = null,
    )

}
