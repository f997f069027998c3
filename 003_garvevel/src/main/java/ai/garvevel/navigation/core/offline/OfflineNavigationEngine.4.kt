/*
 * Drives a native offline navigation engine through an OfflineNativeGateway. A successful
 * initialize moves the engine from CREATED to DATA_LOADED, keeps the native handle and session
 * settings, and builds a region download coordinator. requestRaw and Bamboo envelope processing
 * then run on the IO dispatcher under one routing mutex, so the calls that take it run one after
 * another. Native failures are rethrown as NavigationException through fromErrorCode. The
 * companion helpers each create their own NativeBridge and need no engine instance.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.RouteRequestParams
import ai.garvevel.navigation.core.offline.bamboo.BambooGuidanceConfig
import ai.garvevel.navigation.core.offline.bamboo.BambooOptionsMapper
import ai.garvevel.navigation.core.offline.datamanagement.OfflineNativeGateway
import ai.garvevel.navigation.core.offline.region.RegionDeleteGate
import ai.garvevel.navigation.core.offline.region.RegionDownloadCoordinator
import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class OfflineNavigationEngine internal constructor(
    bridge: OfflineNativeGateway
) : OfflineNavigationSdk {

    private val gateway: OfflineNativeGateway = bridge
    /**
     * kotlinx Mutex is not reentrant, so code already holding this lock that calls a locking
     * method of this class again would suspend forever.
     */
    private val routingMutex = Mutex()
    /** Tracks regions that are being deleted; consulted by the download coordinator. */
    private val regionDeleteGate = RegionDeleteGate()
    /**
     * Stays null until initialize gets past the native health check.
     */
    private var downloadCoordinator: RegionDownloadCoordinator? = null
    /**
     * Zero means no live native engine. initialize rejects a zero handle and sets the field back
     * to zero after it shuts down an incomplete engine.
     */
    private var nativeHandle: Long = 0
    /**
     * With SupervisorJob, a failing child coroutine, such as one download, does not cancel the
     * other children of this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /** Country code from the offline config, passed to Bamboo option mapping via [bambooOptionsFor]. */
    @Volatile
    private var sessionCountryCode: String = ""
    /** Resolved Bamboo resources directory; set during init. */
    @Volatile
    private var sessionBambooResourcesDir: String = ""
    /**
     * Only the application context is stored, so a short-lived context passed to initialize is not
     * retained.
     */
    @Volatile
    private var applicationContext: Context? = null
    /**
     * The base URLs are trimmed, and they are empty when the config leaves them out.
     */
    @Volatile
    private var regionsApiBase: String = ""
    @Volatile
    private var tilesApiBase: String = ""

    enum class EngineState { CREATED, INITIALIZED, DATA_LOADED, SHUTDOWN }

    @Volatile
    var state: EngineState = EngineState.CREATED
        private set

    internal suspend fun requestRaw(action: ActionType, payloadJson: String): String =
        withContext(Dispatchers.IO) {
            routingMutex.withLock {
                // The state check runs inside the lock, so it sees the same engine state as the
                // native call that follows.
                requireDataLoaded()
                try { gateway.nativeRequest(nativeHandle, action.value, payloadJson, null) }
                catch (e: NativeException) { throw NavigationException.fromErrorCode(e.errorCode, e.errorJson) }
            }
        }

    /**
     * Processes a route JSON envelope with Bamboo while holding the routing lock.
     */
    internal suspend fun processBambooEnvelope(routeJson: String, options: BambooGuidanceConfig): String =
        withContext(Dispatchers.IO) {
            routingMutex.withLock { processBambooEnvelopeLocked(routeJson, options) }
        }

    /**
     * Does not take the lock. Before initialize the country code is empty.
     */
    internal fun bambooOptionsFor(params: RouteRequestParams): BambooGuidanceConfig =
        BambooOptionsMapper.from(params, sessionCountryCode)

    /**
     * Initializes the native engine from [config], stores the session settings and
     * sets up the region download coordinator.
     */
    override suspend fun initialize(context: Context, config: OfflineInitializeConfig): Unit =
        withContext(Dispatchers.IO) {
            routingMutex.withLock {
            // A second call always throws, even after a successful first one, because the state is
            // then DATA_LOADED.
            if (state != EngineState.CREATED) {
                throw IllegalStateException("Engine already initialized (state: $state)")
            }
            try {
                val configJson = config.toJson(context, gateway.nativeBuildConfig("", ""))
                val handle = gateway.nativeInit(configJson)
                // A zero handle is treated as a failed init.
                if (handle == 0L) {
                    throw NavigationException.InvalidConfig("Native engine init returned null handle")
                }
                nativeHandle = handle
                applicationContext = context.applicationContext

                // A readable native state other than loaded/initialized means init did not complete.
                val engineHealthState = runCatching {
                    HealthStatus.fromJson(gateway.nativeHealthCheck(handle)).state
                }.getOrNull()
                // Worked example: a native state of "error" shuts the engine down, clears the
                // handle and throws. A null state (the check failed or could not be parsed) or a
                // blank state lets initialization go on.
                if (engineHealthState != null && engineHealthState.isNotBlank() &&
                    engineHealthState !in setOf("data_loaded", "initialized")
                ) {
                    gateway.nativeShutdown(handle)
                    nativeHandle = 0
                    throw NavigationException.InvalidConfig("Native engine init incomplete (native state: $engineHealthState)")
                }
                // From here on, requestRaw accepts calls.
                state = EngineState.DATA_LOADED
                regionsApiBase = config.offline.regionsApiBase?.trim().orEmpty()
                tilesApiBase = config.offline.tilesApiBase?.trim().orEmpty()
                sessionCountryCode = config.offline.navigationCountryCode?.trim().orEmpty()
                val dataRoot = OfflineConfigMerger.resolveDataRoot(context, config.offline.dataRoot)
                sessionBambooResourcesDir = OfflineConfigMerger.ensureBambooResources(context, dataRoot)
                // The requested limit is clamped: 0 becomes 1, 8 becomes 4 and 3 stays 3.
                val maxParallel = config.offline.regions.maxConcurrentDownloads.coerceIn(1, 4)
                downloadCoordinator = RegionDownloadCoordinator(
                    scope = scope,
                    maxConcurrentDownloads = maxParallel,
                    onProgress = { p -> _regionDownloadEvents.tryEmit(p) },
                    downloadFile = { regionId, version, phase, dest ->
                        val api = OfflineHttpApiClient(apiConfigFromEngine())
                        (api.downloadDatasetToFile(regionId, version, phase, dest) as? ApiResult.Ok)?.value == true
                    },
                    reloadTiles = {
                        gateway.nativeReloadTilesFromDeployedTilesTar().trim().isNotEmpty()
                    },
                    isRegionDeleting = { id -> regionDeleteGate.isDeleting(id) },
                )
                Log.i(
                    "valhalla_mobile",
                    "native build=${gateway.nativeNativeBuildVersion()} sdk=${gateway.nativeSdkVersion()} engine=${gateway.nativeEngineVersion()}",
                )
            } catch (e: NativeException) {
                throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
            }
            }
        }

    companion object {
        /**
         * Builds the config JSON without an engine: the native base config is passed through
         * OfflineValhallaConfigAugment.augment before it is returned.
         */
        fun buildConfig(tileExtractPath: String, tileDirPath: String): String {
            val rawConfigJson = NativeBridge().nativeBuildConfig(tileExtractPath, tileDirPath)
            return OfflineValhallaConfigAugment.augment(rawConfigJson)
        }
        fun getSdkVersion(): String = NativeBridge().nativeSdkVersion()
        fun getEngineVersion(): String = NativeBridge().nativeEngineVersion()
        fun getNativeBuildVersion(): String = NativeBridge().nativeNativeBuildVersion()
    }
}
