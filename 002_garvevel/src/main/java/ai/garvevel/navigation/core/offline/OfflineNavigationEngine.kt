/*
 * Runs offline routing, rerouting, matrix, isochrone and region tile management on top of one
 * native engine handle that is reached through the injected gateway. initialize must run first: it
 * opens the handle, checks native health, stores the region and tile API bases and builds the
 * download coordinator. After that, calls that reach the native engine take routingMutex so they
 * run one at a time against the shared nativeHandle. Downloads are the exception: they go through
 * the coordinator, which calls back into executeDownloadInternal. shutdown drains the coordinator,
 * releases the handle and leaves the engine in SHUTDOWN, and initialize then rejects any further
 * call.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.kits.directions.models.RouteRequestParams
import ai.garvevel.navigation.core.navigator.NavProgress
import ai.garvevel.navigation.core.offline.bamboo.BambooOfflineSdk
import ai.garvevel.navigation.core.offline.bamboo.BambooOptions
import ai.garvevel.navigation.core.offline.datamanagement.OfflineNativeGateway
import ai.garvevel.navigation.core.offline.models.RequestBuilder
import ai.garvevel.navigation.core.offline.models.ShapePoint
import ai.garvevel.navigation.core.offline.nbnav.NbDirectionsRouteAdapter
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
import ai.garvevel.navigation.core.offline.region.OfflineRegionTileSkipWarning
import ai.garvevel.navigation.core.offline.region.RegionDeleteGate
import ai.garvevel.navigation.core.offline.region.RegionDownloadAutoRetrier
import ai.garvevel.navigation.core.offline.region.RegionDownloadCoordinator
import ai.garvevel.navigation.core.offline.region.RegionDownloadProgressListener
import ai.garvevel.navigation.core.offline.region.RegionDownloadStatus
import ai.garvevel.navigation.core.offline.region.RegionListSyncMode
import ai.garvevel.navigation.core.offline.region.normalizeCountryForNativeFilter
import ai.garvevel.navigation.core.routefetcher.GarvevelReroutingCallback
import ai.garvevel.navigation.core.routefetcher.GarvevelRoutingCallback
import ai.garvevel.navigation.core.routefetcher.RequestParamsWrapper
import ai.garvevel.navigation.core.routefetcher.RoutingStrategyRegistry

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

/**
 * The gateway defaults to a new NativeBridge but can be injected, and every native call on an
 * instance goes through it. The companion helpers below always build their own NativeBridge and
 * ignore this gateway.
 */
class OfflineNavigationEngine(
    private val gateway: OfflineNativeGateway = NativeBridge(),
) : OfflineNavigationSdk {

    /**
     * Serializes access to nativeHandle for routing, catalog, cache and delete calls. A kotlinx
     * Mutex is not reentrant, so code that already holds it must not call another method here that
     * locks it again.
     */
    private val routingMutex = Mutex()
    /**
     * Tracks regions with a delete in progress. The coordinator asks it through isDeleting, and
     * the queue snapshot reports the same ids.
     */
    private val regionDeleteGate = RegionDeleteGate()
    /**
     * Null before initialize and after shutdown. While it is null, download, pause, resume and
     * cancel throw EngineNotInitialized instead of touching native code.
     */
    private var downloadCoordinator: RegionDownloadCoordinator? = null
    /**
     * Zero means no native engine is open. initialize sets it, and a failed health check or
     * shutdown resets it to zero.
     */
    private var nativeHandle: Long = 0L
    /**
     * SupervisorJob keeps a failure in one launched route or reroute coroutine from cancelling the
     * others. Dispatchers.IO keeps blocking native calls off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Decides whether a finished download pass gets repeated, and reports the repeat count as
     * autoRetryAttempts.
     */
    private val downloadAutoRetrier = RegionDownloadAutoRetrier()

    /**
     * Created on first use. Its request lambda reads nativeHandle each time it runs, so it always
     * uses the handle that is current at that call and not the one present when the lazy value was
     * built.
     */
    private val bambooSdk: BambooOfflineSdk by lazy {
        BambooOfflineSdk(this, { action: ActionType, payloadJson: String ->
            gateway.nativeRequest(nativeHandle, action.value, payloadJson)
        })
    }

    /**
     * In the code shown, initialize moves straight from CREATED to DATA_LOADED, and shutdown sets
     * SHUTDOWN. INITIALIZED is accepted by requireEngineReady but never assigned here.
     */
    enum class EngineState {
        CREATED,
        INITIALIZED,
        DATA_LOADED,
        SHUTDOWN
    }

    /**
     * Volatile so callers on any thread see the latest state. Only initialize and shutdown write
     * it.
     */
    @Volatile
    var state: EngineState = EngineState.CREATED
        private set

    /**
     * Trimmed value taken from the offline config. It stays blank until initialize and is blanked
     * again by shutdown.
     */
    @Volatile
    private var regionsApiBase: String = ""

    @Volatile
    private var tilesApiBase: String = ""

    /**
     * isNotBlank means a value made only of whitespace counts as missing. InvalidConfig is thrown
     * in that case, before any native call that needs the base.
     */
    private fun requireRegionsApiBase(): String {
        if (regionsApiBase.isNotBlank()) return regionsApiBase
        throw NavigationException.InvalidConfig(
            "offline.regionsApiBase must be set in OfflineInitializeConfig before region APIs"
        )
    }

    /**
     * Same rule as requireRegionsApiBase, but for the tile base. Only the download path calls it.
     */
    private fun requireTilesApiBase(): String {
        if (tilesApiBase.isNotBlank()) return tilesApiBase
        throw NavigationException.InvalidConfig(
            "offline.tilesApiBase must be set in OfflineInitializeConfig before downloadRegion"
        )
    }

    /**
     * Lists every region by passing a null filter, then looks for a matching leaf; an unknown id
     * gives false. PAUSED and PARTIAL statuses count as resumable, and any other status falls back
     * to the leaf's isPartial flag. It runs outside routingMutex because the coordinator and
     * resumeRegionDownload call it directly.
     */
    private fun isPersistedResumable(regionId: Long): Boolean {
        requireEngineReady()
        val leaf = gateway.nativeListRegions(nativeHandle, null).leaves
            .find { it.regionId == regionId }
            ?: return false
        return when (leaf.downloadStatus) {
            RegionDownloadStatus.PAUSED,
            RegionDownloadStatus.PARTIAL,
            -> true
            else -> leaf.isPartial
        }
    }

    /**
     * Called by the coordinator's executeDownload lambda and by prefetchRegionTilesInternal. It
     * does not take routingMutex. Readiness and both API bases are checked first, so a missing
     * base fails before any native prefetch starts.
     */
    private suspend fun executeDownloadInternal(
        regionId: Long,
        requestTimestampMs: Long,
        onProgress: RegionDownloadProgressListener?,
    ): OfflineRegionDownloadResult {
        requireEngineReady()
        val regionsBase = requireRegionsApiBase()
        val tilesBase = requireTilesApiBase()
        Log.i(
            LOG_TAG,
            "offline download request: region=$regionId requestTimestampMs=$requestTimestampMs " +
                "regionsApiBase=$regionsBase tilesApiBase=$tilesBase hasProgressListener=${onProgress != null}",
        )
        // Native progress callbacks arrive off the main thread; forward them to the main looper.
        val mainHandler = Handler(Looper.getMainLooper())
        // Stays null when the caller passes no listener, so native code gets null and nothing is
        // posted to the main looper.
        val progressListener = onProgress?.let { listener ->
            RegionDownloadProgressListener { progress ->
                mainHandler.post { listener.onProgress(progress) }
            }
        }
        return try {
            // The first pass runs directly; the retrier repeats the pass while the result asks for it.
            val result = downloadAutoRetrier.run(
                runSingleDownloadPass(
                    regionId = regionId,
                    requestTimestampMs = requestTimestampMs,
                    regionsApiBase = regionsBase,
                    tilesApiBase = tilesBase,
                    jniProgressListener = progressListener,
                ),
                {
                    // The first pass above is evaluated eagerly, before run is entered. This
                    // lambda repeats the same pass with identical arguments, including the
                    // original requestTimestampMs, each time the retrier asks for another attempt.
                    runSingleDownloadPass(
                        regionId = regionId,
                        requestTimestampMs = requestTimestampMs,
                        regionsApiBase = regionsBase,
                        tilesApiBase = tilesBase,
                        jniProgressListener = progressListener,
                    )
                },
            )
            // The summary is only logged when at least one repeat happened, and it reports the
            // counts of the final pass.
            if (result.autoRetryAttempts > 0) {
                Log.i(
                    LOG_TAG,
                    "download auto-retry summary: region=$regionId retries=${result.autoRetryAttempts} " +
                        "done=${result.tilesDone}/${result.tilesTotal} status=${result.downloadStatus.raw}",
                )
            }
            // Passes every skip counter. For example, 3 detail skips, 2 manifest skips and 1
            // download skip with 4 listed warnings make 4 per-tile lines plus a note about 2
            // unlisted tiles.
            logTileSkipWarnings(
                "downloadRegion",
                regionId,
                result.planTileCount,
                result.tilesSkippedCount,
                result.tileListRawCount,
                result.manifestSkippedCount,
                result.downloadSkippedCount,
                result.tileSkipWarnings,
            )
            // A FAILED status or any failed tile only changes the log level. The result is still
            // returned normally, so callers must inspect downloadStatus and downloadFailedCount
            // themselves.
            if (result.downloadStatus == RegionDownloadStatus.FAILED || result.downloadFailedCount > 0) {
                Log.w(
                    LOG_TAG,
                    "offline download finished with failed tiles: region=$regionId status=${result.downloadStatus.raw} " +
                        "plan=${result.planTileCount} failed=${result.downloadFailedCount} done=${result.tilesDone}/${result.tilesTotal} " +
                        "interrupted=${result.interrupted} interruptReason=${result.interruptReason} errorCode=${result.errorCode}",
                )
            } else {
                Log.i(
                    LOG_TAG,
                    "offline download completed: region=$regionId status=${result.downloadStatus.raw} " +
                        "done=${result.tilesDone}/${result.tilesTotal} success=${result.downloadSuccessCount} failed=${result.downloadFailedCount}",
                )
            }
            result
        } catch (error: Throwable) {
            // Every throwable is logged with the request context and then rethrown unchanged. A
            // NavigationException from runSingleDownloadPass reaches the caller as-is.
            Log.e(
                LOG_TAG,
                "offline download failed: region=$regionId requestTimestampMs=$requestTimestampMs " +
                    "regionsApiBase=$regionsBase tilesApiBase=$tilesBase error=${error.message}",
                error,
            )
            throw error
        }
    }

    /**
     * One native prefetch call whose JSON result is parsed into OfflineRegionDownloadResult. A
     * NativeException is logged with its error code and JSON, then turned into a
     * NavigationException. Parse errors pass through untranslated.
     */
    private fun runSingleDownloadPass(
        regionId: Long,
        requestTimestampMs: Long,
        regionsApiBase: String,
        tilesApiBase: String,
        jniProgressListener: RegionDownloadProgressListener?,
    ): OfflineRegionDownloadResult {
        return try {
            OfflineRegionDownloadResult.fromJson(
                gateway.nativePrefetchRegionTiles(
                    nativeHandle,
                    regionId,
                    regionsApiBase,
                    tilesApiBase,
                    requestTimestampMs,
                    jniProgressListener,
                ),
            )
        } catch (e: NativeException) {
            Log.e(
                LOG_TAG,
                "offline download native error: region=$regionId requestTimestampMs=$requestTimestampMs " +
                    "regionsApiBase=$regionsApiBase tilesApiBase=$tilesApiBase " +
                    "errorCode=${e.errorCode} errorJson=${e.errorJson}",
                e,
            )
            throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
        }
    }

    /**
     * Always replaces the departure time with the current time, whatever the caller sent. It also
     * normalizes the language and makes sure road info includes max_speed. The original params
     * object is not changed.
     */
    private fun normalizeRouteParams(params: RouteRequestParams): RouteRequestParams {
        return params.toBuilder()
            .departureTime(generateDepartureTime())
            .language(checkLanguageParams(params.language()))
            .roadInfo(ensureMaxSpeedInRoadInfo(params.roadInfo()))
            .build()
    }

    /**
     * Any exception from the wrapper, or a null wrapped route, falls back to the unwrapped route,
     * so this step never fails a routing call. Roundabout calibration is always switched on for
     * the wrapper, for both fresh routes and reroutes.
     */
    private fun alignOfflineInstructionTiming(
        route: DirectionsRoute,
        requestParams: RouteRequestParams,
        isFromReroute: Boolean,
    ): DirectionsRoute {
        return runCatching {
            RequestParamsWrapper().apply {
                setFromReroute(isFromReroute)
                setEnableRoundaboutCalibration(true)
            }.wrapRoute(route, requestParams) ?: route
        }.onFailure { error ->
            Log.w(LOG_TAG, "offline instruction wrapping failed: ${error.message}")
        }.getOrDefault(route)
    }

    /**
     * Null or blank input becomes an empty string, so the final !! cannot see null. An exact "zh"
     * becomes "zh-Hans", and every other value, such as "en", is returned unchanged.
     */
    private fun checkLanguageParams(language: String?): String {
        var lang = language
        if (language.isNullOrBlank()) {
            lang = ""
        }
        if (lang == "zh") {
            lang = "zh-Hans"
        }
        return lang!!
    }

    /**
     * Epoch milliseconds divided by 1000 and truncated to an Int. For example, 12_345 ms becomes
     * 12.
     */
    private fun generateDepartureTime(): Int {
        return (System.currentTimeMillis() / 1000).toInt()
    }

    private fun mapCosting(mode: String): String {
        return ValhallaRoutePayloadMapper.mapCosting(mode)
    }

    /**
     * Copies the input, so the caller's list is never mutated. Null gives ["max_speed"], ["x"]
     * gives ["x", "max_speed"], and a list that already has max_speed is returned without a
     * duplicate.
     */
    private fun ensureMaxSpeedInRoadInfo(roadInfo: List<String>?): List<String> {
        val result = roadInfo?.toMutableList() ?: mutableListOf()
        if (!result.contains("max_speed")) {
            result.add("max_speed")
        }
        return result
    }

    private fun buildValhallaRoutePayload(params: RouteRequestParams): String {
        return ValhallaRoutePayloadMapper.buildRoutePayload(params)
    }

    // For routes with three or more locations every intermediate stop must produce its own leg.
    private fun requireMultiLegTripParity(valhallaJson: String, requestLocationCount: Int) {
        // If trip, locations or legs is absent, the check returns silently and the response is
        // accepted.
        val trip = JSONObject(valhallaJson).optJSONObject("trip") ?: return
        val locations = trip.optJSONArray("locations") ?: return
        val legs = trip.optJSONArray("legs") ?: return
        val locCount = locations.length()
        val legCount = legs.length()
        val expectedLegs = locCount - 1
        // Two-point routes are never checked. With 4 response locations and 2 legs, expectedLegs
        // is 3, so the route fails; with 4 locations and 3 legs, it passes.
        if (locCount < 3 || legCount == expectedLegs) {
            return
        }
        Log.w(
            LOG_TAG,
            "multi-leg parity failed: requestLocations=$requestLocationCount responseLocations=$locCount responseLegs=$legCount",
        )
        throw NavigationException.ExecutionFailed(
            "Offline route response has $legCount leg(s) for $locCount locations; expected $expectedLegs legs (all-break multi-stop parity)",
            "requestLocations=$requestLocationCount responseLocations=$locCount responseLegs=$legCount",
        )
    }

    /**
     * manifestSkipped, downloadSkipped and warnings default to zero or empty, so fetchRegionDetail
     * can pass only the detail counts.
     */
    private fun logTileSkipWarnings(
        context: String,
        regionId: Long,
        keptCount: Int,
        skippedCount: Int,
        rawCount: Int,
        manifestSkipped: Int = 0,
        downloadSkipped: Int = 0,
        warnings: List<OfflineRegionTileSkipWarning> = emptyList(),
    ) {
        // For example, skippedCount 3 plus manifestSkipped 2 plus downloadSkipped 1 gives a total
        // of 6. With 4 warnings, the last log line reports 2 additional tiles.
        val totalSkipped = skippedCount + manifestSkipped + downloadSkipped
        // Nothing is logged when no tile was skipped and no warning was listed.
        if (totalSkipped <= 0 && warnings.isEmpty()) return
        Log.w(
            LOG_TAG,
            "$context skipped tiles: region=$regionId kept=$keptCount detailSkipped=$skippedCount " +
                "manifestSkipped=$manifestSkipped downloadSkipped=$downloadSkipped raw=$rawCount",
        )
        warnings.forEach { warning ->
            Log.w(
                LOG_TAG,
                "$context skip: index=${warning.index} level=${warning.level} tile_id=${warning.tileId} reason=${warning.reason}",
            )
        }
        if (totalSkipped > warnings.size) {
            Log.w(
                LOG_TAG,
                "$context: ${totalSkipped - warnings.size} additional skipped tiles not listed",
            )
        }
    }

    /**
     * check throws IllegalStateException, not NavigationException. Region and cache calls accept
     * INITIALIZED or DATA_LOADED.
     */
    private fun requireEngineReady() {
        check(state == EngineState.INITIALIZED || state == EngineState.DATA_LOADED) {
            "Engine not ready (state: $state)"
        }
    }

    /**
     * Routing, matrix, isochrone and raw requests need DATA_LOADED specifically. Like
     * requireEngineReady, it fails with IllegalStateException.
     */
    private fun requireDataLoaded() {
        check(state == EngineState.DATA_LOADED) {
            "Engine routing data not ready (state: $state)"
        }
    }

    val isRerouting: Boolean
        get() = rerouting

    /**
     * Set when a reroute coroutine starts. Only the newest generation clears it, in the finally
     * block of reroute.
     */
    @Volatile
    private var rerouting = false
    /**
     * Each reroute coroutine increments this when it starts and keeps the value. A result or error
     * is delivered only if no newer reroute has started since.
     */
    private val rerouteGeneration = AtomicInteger(0)

    /**
     * Runs on IO under routingMutex and only from CREATED, so a second call, or a call after
     * shutdown, fails the state check. The order is native init, a handle check, a health check,
     * the state change, config bases, then the coordinator.
     */
    override suspend fun initialize(context: Context, config: OfflineInitializeConfig) {
        withContext(Dispatchers.IO) {
            routingMutex.withLock {
                check(state == EngineState.CREATED) {
                    "Engine already initialized (state: $state)"
                }
                try {
                    // nativeBuildConfig with two empty paths supplies the base configuration that
                    // config.toJson builds on.
                    val handle = gateway.nativeInit(
                        config.toJson(context, gateway.nativeBuildConfig("", ""))
                    )
                    // A zero handle means native init produced no engine, and it is reported as
                    // InvalidConfig without changing state.
                    if (handle == 0L) {
                        throw NavigationException.InvalidConfig("Native engine init returned null handle")
                    }
                    nativeHandle = handle
                    // A failing health call or an unparsable reply gives null. That counts as
                    // acceptable, so init continues.
                    val nativeState = runCatching {
                        HealthStatus.fromJson(gateway.nativeHealthCheck(handle)).state
                    }.getOrNull()
                    // Only a non-blank native state other than data_loaded or initialized aborts
                    // init.
                    if (nativeState != null &&
                        nativeState.isNotBlank() &&
                        nativeState != "data_loaded" &&
                        nativeState != "initialized"
                    ) {
                        // The native engine is shut down and the handle cleared before throwing,
                        // so the engine stays in CREATED with no open handle.
                        gateway.nativeShutdown(handle)
                        nativeHandle = 0L
                        throw NavigationException.InvalidConfig(
                            "Native engine init incomplete (native state: $nativeState)",
                        )
                    }
                    state = EngineState.DATA_LOADED
                    regionsApiBase = config.offline.regionsApiBase?.trim().orEmpty()
                    tilesApiBase = config.offline.tilesApiBase?.trim().orEmpty()
                    // Clamped to between 1 and 4: a configured 0 becomes 1, and 8 becomes 4.
                    val maxConcurrent = config.offline.regions.maxConcurrentDownloads.coerceIn(1, 4)
                    // The coordinator reaches native code only through these lambdas. Downloads go
                    // through executeDownloadInternal, resumability through the persisted catalog,
                    // pausing through the gateway, and delete status through regionDeleteGate.
                    downloadCoordinator = RegionDownloadCoordinator(
                        scope = scope,
                        maxConcurrent = maxConcurrent,
                        executeDownload = { regionId, requestTimestampMs, listener ->
                            executeDownloadInternal(regionId, requestTimestampMs, listener)
                        },
                        isPersistedResumable = { regionId -> isPersistedResumable(regionId) },
                        pauseNativeJob = { regionId ->
                            if (nativeHandle == 0L) {
                                // With no open handle, the region id is returned without a native
                                // pause call.
                                regionId
                            } else {
                                gateway.nativePauseRegionDownload(nativeHandle, regionId)
                            }
                        },
                        isDeleting = { regionId -> regionDeleteGate.isDeleting(regionId) },
                    )
                    // Logged after setup succeeds. A failure in these version calls would still
                    // leave the engine in DATA_LOADED.
                    Log.i(
                        LOG_TAG,
                        "native build=${gateway.nativeNativeBuildVersion()} " +
                            "sdk=${gateway.nativeSdkVersion()} " +
                            "engine=${gateway.nativeEngineVersion()}",
                    )
                } catch (e: NativeException) {
                    // Only NativeException is translated. The InvalidConfig thrown above and the
                    // IllegalStateException from the state check reach the caller unchanged.
                    throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                }
            }
        }
    }

    /**
     * Locks routingMutex and requires a ready engine. Native errors become NavigationException.
     */
    override suspend fun trimTileCache() {
        withContext(Dispatchers.IO) {
            routingMutex.withLock {
                requireEngineReady()
                try {
                    gateway.nativeTrimTileCache(nativeHandle)
                } catch (e: NativeException) {
                    throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                }
            }
        }
    }

    override suspend fun clearTileCache() {
        withContext(Dispatchers.IO) {
            routingMutex.withLock {
                requireEngineReady()
                try {
                    gateway.nativeClearTileCache(nativeHandle)
                } catch (e: NativeException) {
                    throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                }
            }
        }
    }

    /**
     * Each cache call takes routingMutex on its own, since the non-reentrant mutex is not held
     * here. Aggressive trims and then clears, and any other level only trims.
     */
    override suspend fun handleMemoryPressure(level: MemoryPressureLevel) {
        withContext(Dispatchers.IO) {
            trimTileCache()
            if (level == MemoryPressureLevel.Aggressive) {
                clearTileCache()
            }
        }
    }

    /**
     * requireRegionsApiBase runs inside the lock. A blank base throws InvalidConfig, which is not
     * caught by the NativeException handler.
     */
    override suspend fun syncRegionList(syncMode: RegionListSyncMode): OfflineRegionListSyncResult {
        return withContext(Dispatchers.IO) {
            routingMutex.withLock {
                requireEngineReady()
                try {
                    OfflineRegionListSyncResult.fromJson(
                        gateway.nativeSyncRegionList(nativeHandle, requireRegionsApiBase(), syncMode.raw)
                    )
                } catch (e: NativeException) {
                    throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                }
            }
        }
    }

    override suspend fun listRegionCountries(): OfflineRegionCountriesResult {
        return withContext(Dispatchers.IO) {
            routingMutex.withLock {
                requireEngineReady()
                try {
                    gateway.nativeListRegionCountries(nativeHandle)
                } catch (e: NativeException) {
                    throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                }
            }
        }
    }

    /**
     * A null or empty country list sends null to native code, the same filter value
     * isPersistedResumable uses to list every region. Otherwise each entry is normalized before it
     * is passed as an array.
     */
    override suspend fun listRegions(countries: List<String>?): OfflineRegionCatalog {
        return withContext(Dispatchers.IO) {
            routingMutex.withLock {
                requireEngineReady()
                try {
                    gateway.nativeListRegions(
                        nativeHandle,
                        if (countries.isNullOrEmpty()) {
                            null
                        } else {
                            countries
                                .map { it.normalizeCountryForNativeFilter() }
                                .toTypedArray()
                        },
                    )
                } catch (e: NativeException) {
                    throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                }
            }
        }
    }

    /**
     * Parses the native detail and logs its tile-skip counts. Manifest and download skips are left
     * at zero because a detail fetch has none.
     */
    override suspend fun fetchRegionDetail(regionId: Long): OfflineRegionDetailSummary {
        return withContext(Dispatchers.IO) {
            routingMutex.withLock {
                requireEngineReady()
                try {
                    OfflineRegionDetailSummary.fromJson(
                        gateway.nativeFetchRegionDetail(nativeHandle, regionId, requireRegionsApiBase())
                    ).also { summary ->
                        logTileSkipWarnings(
                            "fetchRegionDetail",
                            regionId,
                            summary.tileCount,
                            summary.tilesSkippedCount,
                            summary.tileListRawCount,
                            warnings = summary.tileSkipWarnings,
                        )
                    }
                } catch (e: NativeException) {
                    throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                }
            }
        }
    }

    /**
     * Does not take routingMutex or check engine state here. The coordinator queues the request
     * under its concurrency limit and eventually runs executeDownloadInternal.
     */
    override suspend fun downloadRegion(
        regionId: Long,
        requestTimestampMs: Long,
        onProgress: RegionDownloadProgressListener?,
    ): OfflineRegionDownloadResult {
        return withContext(Dispatchers.IO) {
            val coordinator = downloadCoordinator
                ?: throw NavigationException.EngineNotInitialized("download coordinator is not ready")
            coordinator.requestDownload(regionId, requestTimestampMs, onProgress)
        }
    }

    /**
     * A NativeException raised by the coordinator's pauseNativeJob is translated into
     * NavigationException here.
     */
    override suspend fun pauseRegionDownload(regionId: Long): OfflineRegionPauseResult {
        return withContext(Dispatchers.IO) {
            val coordinator = downloadCoordinator
                ?: throw NavigationException.EngineNotInitialized("download coordinator is not ready")
            try {
                coordinator.pauseRegionDownload(regionId)
            } catch (e: NativeException) {
                throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
            }
        }
    }

    /**
     * Regions the coordinator already tracks as paused, pausing or cancelling leave the resume
     * decision to the coordinator. Because && short-circuits, the native catalog lookup in
     * isPersistedResumable only runs for regions it does not track.
     */
    override suspend fun resumeRegionDownload(
        regionId: Long,
        requestTimestampMs: Long,
        onProgress: RegionDownloadProgressListener?,
    ): OfflineRegionDownloadResult {
        return withContext(Dispatchers.IO) {
            val coordinator = downloadCoordinator
                ?: throw NavigationException.EngineNotInitialized("download coordinator is not ready")
            val snapshot = coordinator.snapshot()
            // Only fall back to persisted state when the coordinator does not already track the region.
            val isResumable = !snapshot.pausedRegionIds.contains(regionId) &&
                !snapshot.pausingRegionIds.contains(regionId) &&
                !snapshot.cancellingRegionIds.contains(regionId) &&
                isPersistedResumable(regionId)
            coordinator.resumeRegionDownload(
                regionId,
                requestTimestampMs,
                onProgress,
                isResumable,
            )
        }
    }

    /**
     * Regions managed by the coordinator are cancelled through it so its queue stays consistent.
     * Other regions go straight to the native cancel call, which first requires a ready engine.
     */
    override suspend fun cancelRegionDownload(regionId: Long): OfflineRegionCancelResult {
        return withContext(Dispatchers.IO) {
            val coordinator = downloadCoordinator
                ?: throw NavigationException.EngineNotInitialized("download coordinator is not ready")
            if (coordinator.isLifecycleManaged(regionId)) {
                try {
                    coordinator.cancelRegionDownload(regionId)
                } catch (e: NativeException) {
                    throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                }
            } else {
                requireEngineReady()
                try {
                    OfflineRegionCancelResult.fromJson(
                        gateway.nativeCancelRegionDownload(nativeHandle, regionId)
                    )
                } catch (e: NativeException) {
                    throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                }
            }
        }
    }

    /**
     * The delete gate is entered before routingMutex, so the coordinator's isDeleting check sees
     * the region as deleting for the whole time the native delete is waiting for and holding the
     * lock.
     */
    override suspend fun deleteRegionData(regionId: Long): OfflineRegionDeleteResult {
        return withContext(Dispatchers.IO) {
            regionDeleteGate.withDeleteSerial(regionId) {
                routingMutex.withLock {
                    requireEngineReady()
                    try {
                        OfflineRegionDeleteResult.fromJson(
                            gateway.nativeDeleteRegionData(nativeHandle, regionId)
                        )
                    } catch (e: NativeException) {
                        throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                    }
                }
            }
        }
    }

    /**
     * Not suspending and usable before initialize or after shutdown. In that case it returns an
     * empty snapshot with maxConcurrent 1.
     */
    override fun regionDownloadQueueSnapshot(): OfflineRegionDownloadQueueSnapshot {
        val base = downloadCoordinator?.snapshot() ?: OfflineRegionDownloadQueueSnapshot(
            queuedRegionIds = emptyList(),
            activeRegionIds = emptyList(),
            pausingRegionIds = emptyList(),
            pausedRegionIds = emptyList(),
            cancellingRegionIds = emptyList(),
            maxConcurrent = 1,
        )
        val deleting = regionDeleteGate.deletingRegionIds()
        // deletingRegionIds is only replaced when deletes are in flight. Otherwise the base
        // snapshot is returned untouched.
        return if (deleting.isEmpty()) base else base.copy(deletingRegionIds = deleting)
    }

    /**
     * Bypasses the coordinator and its queue and runs the download directly, then serializes a
     * subset of the result fields to JSON.
     */
    internal suspend fun prefetchRegionTilesInternal(
        regionId: Long,
        requestTimestampMs: Long,
        onProgress: RegionDownloadProgressListener?,
    ): String {
        val result = executeDownloadInternal(
            regionId,
            requestTimestampMs,
            onProgress,
        )
        return JSONObject().apply {
            put("region_id", result.regionId)
            put("timestamp_sec", result.timestampSec)
            put("plan_tile_count", result.planTileCount)
            put("download_success_count", result.downloadSuccessCount)
            put("download_failed_count", result.downloadFailedCount)
            put("tiles_total", result.tilesTotal)
            put("tiles_done", result.tilesDone)
            put("download_status", result.downloadStatus.raw)
            put("auto_retry_attempts", result.autoRetryAttempts)
            put("completed_after_auto_retry", result.completedAfterAutoRetry)
            // The interrupted key appears only when the download was interrupted, and
            // interrupt_reason is left out when it is null.
            if (result.interrupted) {
                put("interrupted", true)
                result.interruptReason?.let { put("interrupt_reason", it) }
            }
        }.toString()
    }

    /**
     * A blank outline triggers a detail fetch, when allowed, to fill native data, and then a
     * second read. The detail result is discarded, and the boundary may still hold a blank string.
     */
    override suspend fun getRegionBoundary(
        regionId: Long,
        fetchDetailIfMissing: Boolean,
    ): OfflineRegionBoundary {
        return withContext(Dispatchers.IO) {
            routingMutex.withLock {
                requireEngineReady()
                try {
                    var outlineJson = gateway.nativeGetRegionBoundary(nativeHandle, regionId)
                    if (outlineJson.isBlank() && fetchDetailIfMissing) {
                        gateway.nativeFetchRegionDetail(nativeHandle, regionId, requireRegionsApiBase())
                        outlineJson = gateway.nativeGetRegionBoundary(nativeHandle, regionId)
                    }
                    OfflineRegionBoundary(regionId, outlineJson)
                } catch (e: NativeException) {
                    throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                }
            }
        }
    }

    /**
     * Returns at once and does the work on scope. Normalization and route building run outside the
     * lock, and only the native request, the parity check and bambooSdk run inside it. Both
     * success and any Exception are posted to the main looper.
     */
    override fun getRoute(
        params: RouteRequestParams,
        callback: GarvevelRoutingCallback,
    ) {
        val mainHandler = Handler(Looper.getMainLooper())
        scope.launch {
            try {
                val normalizedParams = normalizeRouteParams(params)
                val routeTriple = routingMutex.withLock {
                    requireDataLoaded()
                    val valhallaJson = buildValhallaRoutePayload(normalizedParams)
                    // The request location count only feeds the parity log and error text. The
                    // parity rule itself uses the response's locations.
                    val requestLocationCount = JSONObject(valhallaJson).getJSONArray("locations").length()
                    val valhallaResponse = gateway.nativeRequest(
                        nativeHandle,
                        ActionType.ROUTE.value,
                        valhallaJson,
                    )
                    requireMultiLegTripParity(valhallaResponse, requestLocationCount)
                    Triple(
                        valhallaJson,
                        valhallaResponse,
                        bambooSdk.navigationFromRouteJson(valhallaResponse, BambooOptions()),
                    )
                }
                // Built from the native response and the bambooSdk navigation JSON after the lock
                // is released, so other native calls can proceed meanwhile.
                val route = NbDirectionsRouteAdapter.buildDirectionsRoute(
                    valhallaResponse = routeTriple.second,
                    bambooNavigationJson = routeTriple.third,
                )
                val alignedRoute = alignOfflineInstructionTiming(
                    route,
                    normalizedParams,
                    isFromReroute = false,
                )
                // Recorded only after a route was built and aligned, just before the success
                // callback.
                RoutingStrategyRegistry.recordSuccessSource(RouteSource.Offline)
                mainHandler.post { callback.onRoutingReady(listOf(alignedRoute)) }
            } catch (e: Exception) {
                mainHandler.post { callback.onRoutingError(e) }
            }
        }
    }

    /**
     * Snapshots the generation at coroutine start, then runs context building, leg normalization,
     * validation and the native reroute under routingMutex. The generation is checked again after
     * the lock, before the callback and on error, so only the newest reroute reports anything.
     */
    override fun reroute(
        baseRoute: DirectionsRoute,
        params: RouteRequestParams,
        lastOnRoutePosition: Location,
        routeProgress: NavProgress,
        callback: GarvevelReroutingCallback,
    ) {
        val mainHandler = Handler(Looper.getMainLooper())
        scope.launch {
            // Each reroute gets a generation; results of older generations are dropped.
            val generation = synchronized(rerouteGeneration) {
                rerouting = true
                rerouteGeneration.incrementAndGet()
            }
            try {
                val reroutePair = routingMutex.withLock {
                    requireDataLoaded()
                    // A zero handle here fails with IllegalStateException, which is reported
                    // through onReroutingError like other failures.
                    check(nativeHandle != 0L) { "Native engine handle is invalid; call initialize() first" }
                    // The reroute starts from params.origin, and a missing origin fails the
                    // reroute with IllegalArgumentException.
                    val origin = params.origin()
                        ?: throw IllegalArgumentException("reroute params.origin required")
                    val currentPoint = Location("offline-reroute").apply {
                        latitude = origin.latitude()
                        longitude = origin.longitude()
                    }
                    val rerouteContextJson = DirectionsRouteValhallaContextAdapter.toValhallaContext(baseRoute)
                    val profile = ValhallaRerouteProfileMapper.fromParams(params)
                    // Clamps the progress leg index to the legs present in the context built from
                    // baseRoute.
                    val activeLegIndex = normalizeActiveLegIndexForContext(
                        rerouteContextJson,
                        routeProgress.currentLegIndex,
                    )
                    RerouteShapeValidator.validateContext(rerouteContextJson, activeLegIndex)
                    // Chooses the last on-route point from the current origin, the supplied
                    // position and the progress's last location.
                    val lastOnRoute = LastOnRouteResolver.resolve(
                        currentLocation = currentPoint,
                        providedLastOnRoute = lastOnRoutePosition,
                        progressLastLocation = routeProgress.lastLocation,
                    )
                    Log.i(
                        LOG_TAG,
                        "reroute start contextBytes=${rerouteContextJson.length} costing=${profile.costing} " +
                            "activeLegIndex=$activeLegIndex current=${currentPoint.latitude},${currentPoint.longitude} " +
                            "lastOnRoute=${lastOnRoute.latitude},${lastOnRoute.longitude}",
                    )
                    val rerouteRequest = RequestBuilder.rerouteToOriginalRouteRequest(
                        currentLocation = ShapePoint(currentPoint.latitude, currentPoint.longitude),
                        lastOnRoutePoint = ShapePoint(lastOnRoute.latitude, lastOnRoute.longitude),
                        rerouteContextJson = rerouteContextJson,
                        activeLegIndex = activeLegIndex,
                        costing = profile.costing,
                        costingOptions = profile.costingOptions,
                        filters = profile.filters,
                        enableRoundaboutCalibration = false,
                    )
                    val rerouteResponse = try {
                        gateway.nativeRerouteToOriginalRoute(nativeHandle, rerouteRequest)
                    } catch (e: NativeException) {
                        throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                    }
                    Pair(rerouteRequest, rerouteResponse)
                }
                // A newer reroute may have started while this one waited for or held the lock. Its
                // result then wins, and this one returns without a callback or a flag change.
                if (generation != rerouteGeneration.get()) {
                    Log.i(LOG_TAG, "reroute superseded gen=$generation")
                    return@launch
                }
                val rerouteJson = reroutePair.second
                // An absent trip is replaced by an empty object, so the shape check runs instead
                // of failing on null.
                val rerouteTrip = JSONObject(rerouteJson).optJSONObject("trip") ?: JSONObject()
                if (ValhallaTripShape.resolveShape(rerouteTrip).isBlank()) {
                    throw IllegalArgumentException("Reroute response missing valid trip shape")
                }
                RerouteShapeValidator.validateResponseTrip(rerouteTrip)
                val rerouteNavigationJson = bambooSdk.navigationFromRouteJson(
                    valhallaResponse = rerouteJson,
                    options = BambooOptions(),
                )
                val nbDirectionsRoute = NbDirectionsRouteAdapter.buildDirectionsRoute(
                    valhallaResponse = rerouteJson,
                    bambooNavigationJson = rerouteNavigationJson,
                )
                val alignedRoute = alignOfflineInstructionTiming(
                    nbDirectionsRoute,
                    params,
                    isFromReroute = true,
                )
                // Checked again because building and aligning the route run outside the lock, and
                // a newer reroute may have started meanwhile.
                if (generation != rerouteGeneration.get()) {
                    Log.i(LOG_TAG, "reroute superseded before callback gen=$generation")
                    return@launch
                }
                Log.i(
                    LOG_TAG,
                    "reroute success responseBytes=${rerouteJson.length}",
                )
                RoutingStrategyRegistry.recordSuccessSource(RouteSource.Offline)
                mainHandler.post { callback.onRerouteReady(listOf(alignedRoute)) }
            } catch (e: Exception) {
                // Errors from superseded reroutes are dropped silently, so the caller only hears
                // about the newest attempt.
                if (generation != rerouteGeneration.get()) {
                    Log.i(LOG_TAG, "reroute superseded error gen=$generation")
                    return@launch
                }
                Log.w(LOG_TAG, "reroute failed: ${e.message}")
                mainHandler.post { callback.onReroutingError(e) }
            } finally {
                // Only the newest generation clears the flag, so an older reroute finishing late
                // cannot clear isRerouting while a newer one is still running.
                synchronized(rerouteGeneration) {
                    if (generation == rerouteGeneration.get()) {
                        rerouting = false
                    }
                }
            }
        }
    }

    /**
     * An unparsable context, a missing legs array or zero legs give 0. Otherwise the index is
     * clamped: with 3 legs, 5 becomes 2 and -1 becomes 0.
     */
    internal fun normalizeActiveLegIndexForContext(
        rerouteContextJson: String,
        requestedLegIndex: Int,
    ): Int {
        val trip = runCatching {
            JSONObject(rerouteContextJson).getJSONObject("trip")
        }.getOrNull() ?: return 0
        val legs = trip.optJSONArray("legs") ?: return 0
        val legCount = legs.length()
        if (legCount <= 0) return 0
        return requestedLegIndex.coerceIn(0, legCount - 1)
    }

    /**
     * Requires DATA_LOADED. The request is sent as a sources-to-targets action, and the reply is
     * parsed into OfflineMatrixResult.
     */
    override suspend fun matrix(request: OfflineMatrixRequest): OfflineMatrixResult {
        return withContext(Dispatchers.IO) {
            routingMutex.withLock {
                requireDataLoaded()
                try {
                    OfflineMatrixResult.fromJson(
                        gateway.nativeRequest(
                            nativeHandle,
                            ActionType.SOURCES_TO_TARGETS.value,
                            request.toJson(),
                        )
                    )
                } catch (e: NativeException) {
                    throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                }
            }
        }
    }

    /**
     * The native response string is wrapped in OfflineIsochroneResult as it is, without being
     * parsed here.
     */
    override suspend fun isochrone(request: OfflineIsochroneRequest): OfflineIsochroneResult {
        return withContext(Dispatchers.IO) {
            routingMutex.withLock {
                requireDataLoaded()
                try {
                    OfflineIsochroneResult(
                        gateway.nativeRequest(
                            nativeHandle,
                            ActionType.ISOCHRONE.value,
                            request.toJson(),
                        )
                    )
                } catch (e: NativeException) {
                    throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                }
            }
        }
    }

    /**
     * Takes routingMutex and delegates to the locked variant. bufferDeg defaults to 0.05 and is
     * passed through unchanged.
     */
    suspend fun verifyRouteCorridor(
        originLat: Double,
        originLon: Double,
        destLat: Double,
        destLon: Double,
        bufferDeg: Double = 0.05,
    ): RouteCorridorVerification {
        return withContext(Dispatchers.IO) {
            routingMutex.withLock {
                verifyRouteCorridorLocked(originLat, originLon, destLat, destLon, bufferDeg)
            }
        }
    }

    /**
     * Expects the caller to hold routingMutex. It needs a ready engine and a non-zero handle, and
     * each failure throws IllegalStateException.
     */
    private fun verifyRouteCorridorLocked(
        originLat: Double,
        originLon: Double,
        destLat: Double,
        destLon: Double,
        bufferDeg: Double,
    ): RouteCorridorVerification {
        requireEngineReady()
        check(nativeHandle != 0L) { "Native engine handle is invalid" }
        return try {
            RouteCorridorVerification.fromJson(
                gateway.nativeVerifyRouteCorridor(
                    nativeHandle,
                    originLat,
                    originLon,
                    destLat,
                    destLon,
                    bufferDeg,
                )
            )
        } catch (e: NativeException) {
            throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
        }
    }

    /**
     * Performs no state check and passes the current handle even when it is zero, so the result
     * depends on how native code treats that value.
     */
    override suspend fun healthCheck(): HealthStatus {
        return withContext(Dispatchers.IO) {
            routingMutex.withLock {
                try {
                    HealthStatus.fromJson(gateway.nativeHealthCheck(nativeHandle))
                } catch (e: NativeException) {
                    throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                }
            }
        }
    }

    /**
     * Sends any action with a caller-built payload under the lock. It requires DATA_LOADED and
     * returns the raw native response.
     */
    internal suspend fun requestRaw(action: ActionType, payloadJson: String): String {
        return withContext(Dispatchers.IO) {
            routingMutex.withLock {
                requireDataLoaded()
                try {
                    gateway.nativeRequest(nativeHandle, action.value, payloadJson)
                } catch (e: NativeException) {
                    throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                }
            }
        }
    }

    /**
     * The coordinator is drained before routingMutex is taken, so downloads still in flight can
     * finish with a valid handle. The handle is then released once and the API bases are blanked.
     */
    override suspend fun shutdown() {
        withContext(Dispatchers.IO) {
            downloadCoordinator?.shutdownAndDrain()
            downloadCoordinator = null
            routingMutex.withLock {
                if (nativeHandle != 0L) {
                    gateway.nativeShutdown(nativeHandle)
                    nativeHandle = 0L
                }
                // SHUTDOWN is final: initialize only accepts CREATED, so a new engine instance is
                // needed after this.
                state = EngineState.SHUTDOWN
                regionsApiBase = ""
                tilesApiBase = ""
            }
        }
    }

    /**
     * These helpers each create a fresh NativeBridge, independent of any engine instance or its
     * gateway.
     */
    companion object {
        private const val LOG_TAG = "valhalla_mobile"

        /**
         * Builds the native config from the two paths and passes it through
         * OfflineValhallaConfigAugment.augment before returning it.
         */
        fun buildConfig(tileExtractPath: String, tileDirPath: String): String {
            return OfflineValhallaConfigAugment.augment(
                NativeBridge().nativeBuildConfig(tileExtractPath, tileDirPath)
            )
        }

        val sdkVersion: String
            get() = NativeBridge().nativeSdkVersion()

        val engineVersion: String
            get() = NativeBridge().nativeEngineVersion()

        val nativeBuildVersion: String
            get() = NativeBridge().nativeNativeBuildVersion()
    }
}
