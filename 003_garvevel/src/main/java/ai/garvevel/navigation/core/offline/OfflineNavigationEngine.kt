/*
 * Wraps a native offline routing gateway and holds the per-session state around it: lifecycle
 * state, API base URLs, the native handle, reroute counters, listeners and a cancel flag. Native
 * calls go through the gateway using the shared nativeHandle, after requireEngineReady or
 * requireDataLoaded has been called, and NativeException is rethrown as NavigationException via
 * fromErrorCode. Route results may carry a phase timeline, which is parsed, stripped from the JSON
 * and replayed to the route listener, with cancellation checked after each phase. Listener
 * callbacks are isolated so a throwing listener only logs a warning. Region checks read persisted
 * region state from the native layer.
 *
 * The members follow in this order: lifecycle helpers and region downloads (run through the
 * RegionDownloadCoordinator and the auto-retrier), route preparation and full route replacement,
 * matrix/isochrone/locate/corridor queries, initialize, tile cache and region catalog calls,
 * region downloads, pause/resume/cancel/delete and boundaries, getRoute, reroute, health check and
 * shutdown, and last county queries and retirement.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.kits.directions.models.RouteRequestParams
import ai.garvevel.navigation.core.navigator.NavProgress
import ai.garvevel.navigation.core.offline.bamboo.BambooGuidanceConfig
import ai.garvevel.navigation.core.offline.bamboo.BambooOptionsMapper
import ai.garvevel.navigation.core.offline.datamanagement.OfflineNativeGateway
import ai.garvevel.navigation.core.offline.models.RequestBuilder
import ai.garvevel.navigation.core.offline.models.ShapePoint
import ai.garvevel.navigation.core.offline.region.OfflineCountyQueryOptions
import ai.garvevel.navigation.core.offline.region.OfflineCountyQueryPhase
import ai.garvevel.navigation.core.offline.region.OfflineCountyQueryProgress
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
import ai.garvevel.navigation.core.offline.region.OfflineRegionTileSkipWarning
import ai.garvevel.navigation.core.offline.region.OfflineTileDiskReclaimResult
import ai.garvevel.navigation.core.offline.region.RegionDeleteGate
import ai.garvevel.navigation.core.offline.region.RegionDownloadAutoRetrier
import ai.garvevel.navigation.core.offline.region.RegionDownloadCoordinator
import ai.garvevel.navigation.core.offline.region.RegionDownloadProgressListener
import ai.garvevel.navigation.core.offline.region.RegionDownloadStatus
import ai.garvevel.navigation.core.offline.region.RegionListSyncMode
import ai.garvevel.navigation.core.offline.region.normalizeCountryForNativeFilter
import ai.garvevel.navigation.core.routefetcher.GarvevelReroutingCallback
import ai.garvevel.navigation.core.routefetcher.GarvevelRoutingCallback
import ai.garvevel.navigation.core.routefetcher.RoutingStrategyRegistry
import ai.garvevel.navigation.internal.core.OfflineCountyQueryParser
import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Offline navigation engine backed by a native gateway.
 *
 * Tracks the [EngineState] machine and runs background work on [Dispatchers.IO].
 *
 * @property gateway The bridge to the native engine.
 */
class OfflineNavigationEngine internal constructor(
    internal val gateway: OfflineNativeGateway,
) : OfflineNavigationSdk {

    /**
     * Public entry point, which uses a NativeBridge as the gateway.
     */
    constructor() : this(NativeBridge())

    companion object {
        // Tag for the warnings logged when a progress listener throws.
        private const val LOG_TAG = "valhalla_mobile"

        /**
         * Build a JSON config for the given tile extract via the native layer,
         * augmented with the offline config settings.
         */
        @JvmStatic
        fun buildConfig(tileExtractPath: String, tileDirPath: String): String {
            // Each call builds a fresh NativeBridge, so no engine instance or handle is needed.
            // The native JSON is then passed through OfflineValhallaConfigAugment before it is
            // returned.
            val json = NativeBridge().nativeBuildConfig(tileExtractPath, tileDirPath)
            return OfflineValhallaConfigAugment.augment(json)
        }

        /** Returns the SDK version string. Requires native library loaded. */
        @JvmStatic
        fun getSdkVersion(): String = NativeBridge().nativeSdkVersion()

        /** Returns the native engine version string. Requires native library loaded. */
        @JvmStatic
        fun getEngineVersion(): String = NativeBridge().nativeEngineVersion()

        /** Returns the native build version string. Requires native library loaded. */
        @JvmStatic
        fun getNativeBuildVersion(): String = NativeBridge().nativeNativeBuildVersion()
    }

    /**
     * Lifecycle states of the engine. The state field starts at CREATED. RETIRING marks an engine
     * that gives up its native handle to a newer one (beginRetirementForReplacement).
     */
    enum class EngineState {
        CREATED,
        INITIALIZED,
        DATA_LOADED,
        RETIRING,
        SHUTDOWN,
    }

    private val routingMutex = Mutex()
    internal val regionDeleteGate: RegionDeleteGate = RegionDeleteGate()

    /**
     * Volatile so that threads calling into the engine see the latest lifecycle state without
     * taking a lock. Java callers read it as the field engineState; only the engine writes it.
     */
    @Volatile @JvmField var engineState: EngineState = EngineState.CREATED

    /** The lifecycle state, same as [engineState]. */
    var state: EngineState
        get() = engineState
        private set(value) {
            engineState = value
        }

    /**
     * SupervisorJob means a failing child coroutine does not cancel its siblings or the scope.
     * Dispatchers.IO suits the blocking native and disk calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * An empty string means unset, and requireRegionsApiBase throws InvalidConfig while this value
     * is blank.
     */
    @Volatile private var regionsApiBase: String = ""
    /**
     * An empty string means unset, and requireTilesApiBase throws InvalidConfig while this value
     * is blank.
     */
    @Volatile private var tilesApiBase: String = ""

    /**
     * Internal: 区域下载的自动重试器。
     */
    private val downloadAutoRetrier: RegionDownloadAutoRetrier = RegionDownloadAutoRetrier()
    internal var downloadCoordinator: RegionDownloadCoordinator? = null
    /**
     * Zero means no native engine, and verifyRouteCorridorLocked rejects a zero handle before it
     * calls native code.
     */
    internal var nativeHandle: Long = 0L

    /** Country/region code for the current session. */
    @Volatile private var sessionCountryCode: String = ""

    /**
     * Directory of Bamboo resources passed to native envelope processing; blank means none.
     */
    @Volatile private var sessionBambooResourcesDir: String = ""

    /** Whether the engine is currently rerouting. */
    @Volatile private var rerouting = false

    /** 重算代际计数器。 */
    private val rerouteGeneration = AtomicInteger(0)

    /** Monotonic id per reroute session. */
    private val rerouteSessionIds = AtomicLong(0)

    /** Monotonic id per route session. */
    private val routeSessionIds = AtomicLong(0)

    /**
     * Guidance config for [route] results, held in a weak map keyed by [DirectionsRoute].
     */
    private val routeGuidanceContexts: MutableMap<DirectionsRoute, BambooGuidanceConfig> =
        Collections.synchronizedMap(WeakHashMap())

    /** Listener for reroute progress events; null when none is set. */
    @Volatile private var rerouteProgressListener: RerouteProgressListener? = null

    /** Listener for route progress events; null when none is set. */
    @Volatile private var routeProgressListener: RouteProgressListener? = null

    /** Checked at route cancel checkpoints. */
    @Volatile private var routeCancelRequested = false

    /** Route sessions with an id up to this value count as cancelled. */
    private val routeCancelledThroughSession = AtomicLong(0)

    /** Application context, if one was provided. */
    @Volatile private var applicationContext: Context? = null

    /** Tuning used for reroutes. */
    @Volatile private var rerouteTuning: OfflineRerouteTuning = OfflineRerouteTuning.defaults()

    /**
     * The -1 and null defaults mean the field was not supplied. This does nothing when no listener
     * is set, and a listener exception is logged and swallowed so the reroute itself is not
     * aborted.
     */
    private fun emitRerouteProgress(
        sessionId: Long,
        phase: ReroutePhase,
        attemptIndex: Int = -1,
        attemptLimit: Int = -1,
        terminalStatus: RerouteTerminalStatus? = null,
        nativeElapsedMs: Long = -1L,
        sequence: Int = -1,
    ) {
        // Reads the volatile listener once into a local, so a concurrent clear between the null
        // check and the call cannot cause a null dereference.
        val listener = rerouteProgressListener ?: return
        try {
            listener.onRerouteProgress(
                RerouteProgressEvent(
                    sessionId = sessionId,
                    phase = phase,
                    attemptIndex = attemptIndex,
                    attemptLimit = attemptLimit,
                    terminal = terminalStatus,
                    nativeElapsedMs = nativeElapsedMs,
                    sequence = sequence,
                ),
            )
        } catch (e: Exception) {
            Log.w(LOG_TAG, "reroute progress listener failed: ${e.message}")
        }
    }

    /**
     * Same contract as emitRerouteProgress for route events: no listener means no-op, and listener
     * failures are only logged.
     */
    private fun emitRouteProgress(
        sessionId: Long,
        phase: RoutePhase,
        terminal: RerouteTerminalStatus? = null,
        nativeElapsedMs: Long = -1L,
        sequence: Int = -1,
        attemptIndex: Int = -1,
    ) {
        val listener = routeProgressListener ?: return
        try {
            listener.onRouteProgress(
                RouteProgressEvent(
                    sessionId = sessionId,
                    phase = phase,
                    terminal = terminal,
                    nativeElapsedMs = nativeElapsedMs,
                    sequence = sequence,
                    attemptIndex = attemptIndex,
                ),
            )
        } catch (e: Exception) {
            Log.w(LOG_TAG, "route progress listener failed: ${e.message}")
        }
    }

    /**
     * When a cancel has been requested, this first emits a CANCELLED terminal event tagged with
     * the current phase, then throws Interrupted to unwind the route call. The flag is not reset
     * here.
     */
    private fun checkRouteCancelled(sessionId: Long, phase: RoutePhase) {
        if (!routeCancelRequested && sessionId > routeCancelledThroughSession.get()) return
        emitRouteProgress(
            sessionId = sessionId,
            phase = phase,
            terminal = RerouteTerminalStatus.CANCELLED,
        )
        throw NavigationException.Interrupted("Offline route cancelled")
    }

    /**
     * Accepts the timeline either as an object holding a "phases" array or as a bare array. When
     * neither is present, it returns the input string untouched with an empty list. Example:
     * entries [ROUTE_REQUEST_ACCEPTED, another phase, ROUTE_REQUEST_ACCEPTED,
     * ROUTE_NATIVE_COMPLETED] give [ROUTE_REQUEST_ACCEPTED, ROUTE_NATIVE_COMPLETED]. The linked
     * set drops duplicates and keeps first-seen order.
     */
    private fun parseAndStripPhaseTimeline(json: String): Pair<String, List<RoutePhase>> {
        // JSONObject throws JSONException if the route text is not a JSON object.
        val root = JSONObject(json)
        val timeline =
            root.optJSONObject("nb_phase_timeline")?.optJSONArray("phases")
                ?: root.optJSONArray("nb_phase_timeline")
                ?: return json to emptyList()
        val nativePhases = linkedSetOf<RoutePhase>()
        for (i in 0 until timeline.length()) {
            val phase = parseRoutePhaseTimelineEntry(timeline, i) ?: continue
            if (isNativeRouteTimelinePhase(phase)) {
                nativePhases += phase
            }
        }
        // Removes the key so that later parsing of the route JSON does not see it. The returned
        // string is re-serialized, so its formatting can differ from the input.
        root.remove("nb_phase_timeline")
        return root.toString() to nativePhases.toList()
    }

    /**
     * An entry may be an ordinal number, a wire-name string, or an object with a "phase" name. For
     * an object, "phase_ordinal" is tried when the name does not resolve. Any other type yields
     * null, and the caller skips it.
     */
    private fun parseRoutePhaseTimelineEntry(timeline: JSONArray, index: Int): RoutePhase? {
        val raw = timeline.opt(index)
        return when (raw) {
            is Number -> RoutePhase.fromOrdinal(raw.toInt())
            is String -> RoutePhase.fromWireName(raw)
            is JSONObject -> RoutePhase.fromWireName(raw.optString("phase", ""))
                ?: RoutePhase.fromOrdinal(raw.optInt("phase_ordinal", -1))
            else -> null
        }
    }

    /**
     * Only these three phases are replayed from the native timeline; the caller drops all other
     * phases.
     */
    private fun isNativeRouteTimelinePhase(phase: RoutePhase): Boolean =
        when (phase) {
            RoutePhase.ROUTE_REQUEST_ACCEPTED -> true
            RoutePhase.NATIVE_ROUTE_STARTED -> true
            RoutePhase.ROUTE_NATIVE_COMPLETED -> true
            else -> false
        }

    /**
     * Returns early when there is no listener or no phases. Each phase is emitted before the
     * cancel check, so a cancel request yields the phase event followed by a CANCELLED event for
     * that same phase.
     */
    private fun emitNativeRoutePhasesFromTimeline(sessionId: Long, phases: List<RoutePhase>) {
        if (routeProgressListener == null || phases.isEmpty()) return
        phases.forEach { phase ->
            emitRouteProgress(sessionId, phase)
            checkRouteCancelled(sessionId, phase)
        }
    }

    /**
     * Checks readiness and then a non-zero handle before it calls native code. The native JSON
     * result is parsed by RouteCorridorVerification.fromJson.
     */
    private fun verifyRouteCorridorLocked(
        originLat: Double,
        originLon: Double,
        destLat: Double,
        destLon: Double,
        bufferDeg: Double,
    ): RouteCorridorVerification {
        requireEngineReady()
        val handle = nativeHandle
        if (handle == 0L) {
            throw IllegalStateException("Native engine handle is invalid")
        }
        return try {
            RouteCorridorVerification.fromJson(
                gateway.nativeVerifyRouteCorridor(
                    handle,
                    originLat,
                    originLon,
                    destLat,
                    destLon,
                    bufferDeg,
                ),
            )
        } catch (e: NativeException) {
            throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
        }
    }

    /**
     * The envelope is validated on the Kotlin side before the native call. A blank resources
     * directory is passed to native as null rather than as an empty path.
     */
    private fun processBambooEnvelopeLocked(routeJson: String, options: BambooGuidanceConfig): String {
        requireDataLoaded()
        OsrmRouteParityValidator.requireEnvelope(routeJson)
        return try {
            gateway.nativeProcessBambooEnvelope(
                nativeHandle,
                routeJson,
                options.toJson().toString(),
                sessionBambooResourcesDir.takeIf { it.isNotBlank() },
            )
        } catch (e: NativeException) {
            throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
        }
    }


    /**
     * Fails fast with a message that names the missing config key, instead of letting a request go
     * out with an empty base.
     */
    private fun requireRegionsApiBase(): String {
        val base = regionsApiBase
        if (base.isBlank()) {
            throw NavigationException.InvalidConfig(
                "offline.regionsApiBase must be set in OfflineInitializeConfig before region APIs",
            )
        }
        return base
    }

    /**
     * Same fail-fast check as requireRegionsApiBase, applied to the tile download base.
     */
    private fun requireTilesApiBase(): String {
        val base = tilesApiBase
        if (base.isBlank()) {
            throw NavigationException.InvalidConfig(
                "offline.tilesApiBase must be set in OfflineInitializeConfig before downloadRegion",
            )
        }
        return base
    }

    /**
     * Lists all regions with no filter, then finds the leaf that matches regionId; an unknown id
     * gives false. DOWNLOADING or FAILED count as resumable whatever isPartial says, and any other
     * status falls back to isPartial. For example, a COMPLETED leaf with isPartial true gives
     * true.
     */
    private fun isPersistedResumable(regionId: Long): Boolean {
        requireEngineReady()
        val leaf = gateway.nativeListRegions(nativeHandle, null).leaves
            .asSequence()
            .firstOrNull { it.regionId == regionId }
            ?: return false
        return when (leaf.downloadStatus) {
            RegionDownloadStatus.DOWNLOADING,
            RegionDownloadStatus.FAILED,
            -> true
            else -> leaf.isPartial
        }
    }

    /**
     * The readiness check runs before anything else, so an engine that is not ready throws
     * IllegalStateException before any logging or native work happens.
     */
    internal suspend fun executeDownloadInternal(
        regionId: Long,
        requestTimestampMs: Long,
        onProgress: RegionDownloadProgressListener?
    ): OfflineRegionDownloadResult {
        requireEngineReady()
        val regionsApiBase = requireRegionsApiBase()
        val tilesApiBase = requireTilesApiBase()
        Log.i(
            "valhalla_mobile",
            "offline download request: region=$regionId requestTimestampMs=$requestTimestampMs " +
                "regionsApiBase=$regionsApiBase tilesApiBase=$tilesApiBase hasProgressListener=${onProgress != null}"
        )

        // Forward native progress updates to the main thread.
        val mainHandler = Handler(Looper.getMainLooper())
        // This stays null when the caller passes no listener, so the native side then gets null
        // and nothing is posted. Otherwise each update is posted to the main looper, so the
        // caller's listener runs there asynchronously and may run after this method has already
        // returned.
        val jniProgressListener: RegionDownloadProgressListener? =
            onProgress?.let { listener ->
                RegionDownloadProgressListener { update ->
                    mainHandler.post { listener.onProgress(update) }
                }
            }

        try {
            // The first pass runs outside the retrier. The retrier receives its result plus a
            // lambda that repeats the pass with identical arguments, and downloadAutoRetrier
            // decides whether and how often that lambda runs.
            val firstResult = runSingleDownloadPass(regionId, requestTimestampMs, regionsApiBase, tilesApiBase, jniProgressListener)
            val result = downloadAutoRetrier.run(firstResult) {
                runSingleDownloadPass(regionId, requestTimestampMs, regionsApiBase, tilesApiBase, jniProgressListener)
            }
            // The summary is logged only when at least one retry actually ran.
            if (result.autoRetryAttempts > 0) {
                Log.i(
                    "valhalla_mobile",
                    "download auto-retry summary: region=$regionId retries=${result.autoRetryAttempts} " +
                        "done=${result.tilesDone}/${result.tilesTotal} status=${result.downloadStatus.raw}"
                )
            }

            // The result's skip counts and its listed warnings are passed on as named arguments so
            // they can be summarized and listed.
            logTileSkipWarnings(
                "downloadRegion", regionId,
                keptCount = result.planTileCount,
                skippedCount = result.tilesSkippedCount,
                rawCount = result.tileListRawCount,
                manifestSkipped = result.manifestSkippedCount,
                downloadSkipped = result.downloadSkippedCount,
                warnings = result.tileSkipWarnings,
            )

            // Success needs both a status other than FAILED and no failed tiles. For example, a
            // non-FAILED status with downloadFailedCount = 2 takes the warning branch. In both
            // branches the result is returned rather than thrown.
            val ok = result.downloadStatus != RegionDownloadStatus.FAILED && result.downloadFailedCount <= 0
            if (ok) {
                Log.i(
                    "valhalla_mobile",
                    "offline download completed: region=$regionId status=${result.downloadStatus.raw} " +
                        "done=${result.tilesDone}/${result.tilesTotal} success=${result.downloadSuccessCount} " +
                        "failed=${result.downloadFailedCount}"
                )
            } else {
                Log.w(
                    "valhalla_mobile",
                    "offline download finished with failed tiles: region=$regionId status=${result.downloadStatus.raw} " +
                        "plan=${result.planTileCount} failed=${result.downloadFailedCount} " +
                        "done=${result.tilesDone}/${result.tilesTotal} interrupted=${result.interrupted} " +
                        "interruptReason=${result.interruptReason} errorCode=${result.errorCode}"
                )
            }
            return result
        } catch (e: Throwable) {
            // Any Throwable is caught here, including the NavigationException from
            // runSingleDownloadPass. It is logged with the request context and then rethrown
            // unchanged.
            Log.e(
                "valhalla_mobile",
                "offline download failed: region=$regionId requestTimestampMs=$requestTimestampMs " +
                    "regionsApiBase=$regionsApiBase tilesApiBase=$tilesApiBase error=${e.message}",
                e
            )
            throw e
        }
    }


    /**
     * Performs one native prefetch and parses its JSON. Only a NativeException is converted,
     * through its errorCode and errorJson, into a NavigationException; any other exception
     * propagates as it is.
     */
    private fun runSingleDownloadPass(
        regionId: Long,
        requestTimestampMs: Long,
        regionsApiBase: String,
        tilesApiBase: String,
        jniProgressListener: RegionDownloadProgressListener?,
    ): OfflineRegionDownloadResult {
        return try {
            val json = gateway.nativePrefetchRegionTiles(
                nativeHandle,
                regionId,
                regionsApiBase,
                tilesApiBase,
                requestTimestampMs,
                jniProgressListener
            )
            OfflineRegionDownloadResult.fromJson(json)
        } catch (e: NativeException) {
            Log.e(
                "valhalla_mobile",
                "offline download native error: region=$regionId requestTimestampMs=$requestTimestampMs " +
                    "regionsApiBase=$regionsApiBase tilesApiBase=$tilesApiBase " +
                    "errorCode=${e.errorCode} errorJson=${e.errorJson}",
                e
            )
            throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
        }
    }

    /**
     * Each call overwrites latest.json inside a cache subdirectory and then broadcasts its path in
     * an intent limited to this app's package. The method returns silently when no application
     * context is set.
     */
    private fun publishRouteDebugSnapshot(requestPayload: String, gorouteAdapted: String, bambooPost: String) {
        val context = applicationContext ?: return
        try {
            val dir = java.io.File(context.cacheDir, "offline-route-debug")
            dir.mkdirs()
            val file = java.io.File(dir, "latest.json")
            // Each of the three strings must parse as a JSON object; a parse or IO failure is
            // caught below and becomes a warning log.
            file.writeText(
                org.json.JSONObject()
                    .put("request_payload", org.json.JSONObject(requestPayload))
                    .put("goroute_adapted", org.json.JSONObject(gorouteAdapted))
                    .put("bamboo_post", org.json.JSONObject(bambooPost))
                    .toString()
            )
            context.sendBroadcast(
                android.content.Intent("ai.garvevel.navigation.OFFLINE_ROUTE_DEBUG_SNAPSHOT")
                    .setPackage(context.packageName)
                    .putExtra("snapshot_path", file.absolutePath)
            )
        } catch (e: Throwable) {
            android.util.Log.w("valhalla_mobile", "route debug snapshot unavailable: ${e.message}")
        }
    }

    /**
     * Builds the params again, replacing only language and road info, and keeps every other field
     * from the input.
     */
    private fun normalizeRouteParams(params: RouteRequestParams): RouteRequestParams {
        val language = checkLanguageParams(params.language())
        val roadInfo = ensureMaxSpeedInRoadInfo(params.roadInfo())
        return params.toBuilder()
            .language(language)
            .roadInfo(roadInfo)
            .build()
    }

    // Blank language becomes empty; zh maps to zh-Hans.
    private fun checkLanguageParams(language: String?): String {
        // Matching is exact: "zh" becomes "zh-Hans", while "ZH" or "en" is returned unchanged.
        if (language.isNullOrBlank()) return ""
        return if (language == "zh") "zh-Hans" else language
    }

    // Road info normalization is delegated to ValhallaRoadInfoFilterMapper.
    private fun ensureMaxSpeedInRoadInfo(roadInfo: List<String>?): List<String> {
        return ValhallaRoadInfoFilterMapper.normalizeRoadInfo(roadInfo)
    }

    private fun buildValhallaRoutePayload(params: RouteRequestParams): String {
        return ValhallaRoutePayloadMapper.buildRoutePayload(params)
    }

    /**
     * The executor receives three callbacks. The first sends a payload to the native ROUTE action
     * with no listener. The second parses a raw response and keeps only the first element of the
     * pair, dropping the phase timeline. The third post-processes a route with the given guidance
     * config. A NativeException raised from any of them surfaces here as a NavigationException.
     */
    private fun executeFullRouteReplacementLocked(
        params: RouteRequestParams,
        guidanceConfig: BambooGuidanceConfig,
        baseRouteParams: RouteRequestParams?,
        baseLegCount: Int,
        activeLegIndex: Int,
        deadline: RerouteDeadline
    ): FullRouteReplacementExecutor.Result {
        return try {
            FullRouteReplacementExecutor.execute(
                params,
                baseRouteParams,
                baseLegCount,
                activeLegIndex,
                deadline,
                guidanceConfig,
                { payload ->
                    gateway.nativeRequest(nativeHandle, ActionType.ROUTE.value, payload, null)
                },
                { raw -> parseAndStripPhaseTimeline(raw).first },
                { nativeRoute -> processBambooEnvelopeLocked(nativeRoute, guidanceConfig) }
            )
        } catch (e: NativeException) {
            throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
        }
    }

    // Multi-leg parity: N≥3 locations must have N−1 legs.
    private fun requireMultiLegTripParity(valhallaJson: String, requestLocationCount: Int) {
        // A response missing trip, locations or legs passes without any check.
        val trip = JSONObject(valhallaJson).optJSONObject("trip") ?: return
        val locations = trip.optJSONArray("locations") ?: return
        val legs = trip.optJSONArray("legs") ?: return
        val responseLocationCount = locations.length()
        val responseLegCount = legs.length()
        // The check uses the response's location count. The request count only appears in the log
        // and the exception detail.
        if (responseLocationCount < 3) return
        val expectedLegs = responseLocationCount - 1
        // For example, 4 response locations with 2 legs fails because 3 are expected, and the
        // method throws ExecutionFailed.
        if (responseLegCount != expectedLegs) {
            android.util.Log.w(
                "valhalla_mobile",
                "multi-leg parity failed: requestLocations=$requestLocationCount responseLocations=$responseLocationCount responseLegs=$responseLegCount"
            )
            throw NavigationException.ExecutionFailed(
                "Offline route response has $responseLegCount leg(s) for $responseLocationCount locations; " +
                    "expected $expectedLegs legs (all-break multi-stop parity)",
                "requestLocations=$requestLocationCount responseLocations=$responseLocationCount responseLegs=$responseLegCount"
            )
        }
    }

    /**
     * Logs a summary line, one line per listed warning, and then a remainder line for skips that
     * have no warning entry.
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
        // The total adds the detail, manifest and download skip counts; keptCount and rawCount are
        // reported but not added.
        val total = skippedCount + manifestSkipped + downloadSkipped
        // Nothing is logged when no tiles were skipped and no warnings exist.
        if (total <= 0 && warnings.isEmpty()) return
        Log.w(
            "valhalla_mobile",
            "$context skipped tiles: region=$regionId kept=$keptCount detailSkipped=$skippedCount " +
                "manifestSkipped=$manifestSkipped downloadSkipped=$downloadSkipped raw=$rawCount"
        )
        warnings.forEach { warning ->
            Log.w(
                "valhalla_mobile",
                "$context skip: index=${warning.index} level=${warning.level} tile_id=${warning.tileId} reason=${warning.reason}"
            )
        }
        // For example, a total of 10 with 4 listed warnings reports "6 additional skipped tiles
        // not listed".
        if (total > warnings.size) {
            Log.w(
                "valhalla_mobile",
                "$context: ${total - warnings.size} additional skipped tiles not listed"
            )
        }
    }


    internal fun requireEngineReady() {
        if (state != EngineState.INITIALIZED && state != EngineState.DATA_LOADED) {
            throw IllegalStateException("Engine not ready (state: $state)")
        }
    }

    private fun requireDataLoaded() {
        if (state != EngineState.DATA_LOADED) {
            throw IllegalStateException("Engine routing data not ready (state: $state)")
        }
    }


    /**
     * Reads the volatile rerouting flag, so callers on any thread see its latest written value.
     */
    val isRerouting: Boolean get() = rerouting

    /**
     * Only the normalized form is stored, so getRerouteTuning always returns normalized values.
     */
    fun setRerouteTuning(tuning: OfflineRerouteTuning) {
        rerouteTuning = tuning.normalized()
    }

    fun getRerouteTuning(): OfflineRerouteTuning = rerouteTuning

    override fun setRerouteProgressListener(listener: RerouteProgressListener?) {
        rerouteProgressListener = listener
    }

    override fun setRouteProgressListener(listener: RouteProgressListener?) {
        routeProgressListener = listener
    }

    /**
     * The flag is set before the handle check, so a cancel request is recorded even when no native
     * engine exists.
     */
    override fun cancelRoute() {
        routeCancelRequested = true
        routeCancelledThroughSession.set(routeSessionIds.get())
        val handle = nativeHandle
        if (handle == 0L) return
        // A native cancel failure is only logged; cancelRoute never throws for an Exception raised
        // by nativeCancelRouting.
        try {
            gateway.nativeCancelRouting(handle)
        } catch (e: Exception) {
            Log.w("valhalla_mobile", "cancelRoute native failed: ${e.message}")
        }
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
        locations: List<ai.garvevel.navigation.core.offline.models.Location>,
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
                    runDownload = { regionId, requestTimestampMs, listener ->
                        runRegionDownload(regionId, requestTimestampMs, listener)
                    },
                    onPauseActive = { regionId -> pauseNativeRegionDownload(regionId) },
                    onCancelActive = { regionId -> cancelNativeRegionDownload(regionId) },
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


    override suspend fun clearTileCache() {
        withContext(Dispatchers.IO) {
            routingMutex.withLock {
                requireEngineReady()
                try {
                    gateway.nativeClearTileCache(nativeHandle)
                } catch (e: NativeException) {
                    // Keeps both the native error code and its JSON detail so callers get a typed
                    // NavigationException.
                    throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                }
            }
        }
    }

    /**
     * Does not take routingMutex itself; aggressive pressure clears the tile cache, which takes
     * the lock.
     */
    override suspend fun handleMemoryPressure(level: MemoryPressureLevel) {
        releaseTilesForPressure(level)
    }

    override suspend fun reclaimTileDiskIfBloated(): OfflineTileDiskReclaimResult =
        withContext(Dispatchers.IO) {
            routingMutex.withLock {
                requireEngineReady()
                try {
                    // Parsing sits inside the try block, but only NativeException is converted.
                    // Other failures from fromJson pass through unchanged.
                    OfflineTileDiskReclaimResult.fromJson(
                        gateway.nativeReclaimTileDiskIfBloated(nativeHandle),
                    )
                } catch (e: NativeException) {
                    throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                }
            }
        }

    /**
     * Matches reclaimTileDiskIfBloated step for step and differs only in which gateway method it
     * calls.
     */
    override suspend fun reclaimTileDiskSpace(): OfflineTileDiskReclaimResult =
        withContext(Dispatchers.IO) {
            routingMutex.withLock {
                requireEngineReady()
                try {
                    OfflineTileDiskReclaimResult.fromJson(
                        gateway.nativeReclaimTileDiskSpace(nativeHandle),
                    )
                } catch (e: NativeException) {
                    throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                }
            }
        }

    override suspend fun syncRegionList(syncMode: RegionListSyncMode): OfflineRegionListSyncResult =
        withContext(Dispatchers.IO) {
            routingMutex.withLock {
                requireEngineReady()
                try {
                    // Arguments go in a fixed order: handle, regions API base, then the raw sync
                    // mode. The API base is resolved after the readiness check, while the lock is
                    // held.
                    OfflineRegionListSyncResult.fromJson(
                        gateway.nativeSyncRegionList(
                            nativeHandle,
                            requireRegionsApiBase(),
                            syncMode.raw,
                        ),
                    )
                } catch (e: NativeException) {
                    throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                }
            }
        }

    override suspend fun listRegionCountries(): OfflineRegionCountriesResult =
        withContext(Dispatchers.IO) {
            routingMutex.withLock {
                requireEngineReady()
                try {
                    // The gateway already returns the typed result here, so no JSON parsing step
                    // is needed.
                    gateway.nativeListRegionCountries(nativeHandle)
                } catch (e: NativeException) {
                    throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                }
            }
        }

    override suspend fun listRegions(countries: List<String>?): OfflineRegionCatalog =
        withContext(Dispatchers.IO) {
            routingMutex.withLock {
                requireEngineReady()
                // The country filter maps three ways: null stays null, an empty list also becomes
                // null, and a list with entries becomes an array of
                // normalizeCountryForNativeFilter results.
                try {
                    // An empty filter is passed to native code as no filter at all
                    val normalizedCountries = countries
                        ?.takeIf { it.isNotEmpty() }
                        ?.map(::normalizeCountryForNativeFilter)
                        ?.toTypedArray()
                    
                    gateway.nativeListRegions(nativeHandle, normalizedCountries)
                } catch (error: NativeException) {
                    // Only NativeException is mapped, so the native error code and JSON reach the
                    // caller; any other exception passes through unchanged.
                    throw NavigationException.fromErrorCode(error.errorCode, error.errorJson)
                }
            }
        }

    override suspend fun fetchRegionDetail(regionId: Long): OfflineRegionDetailSummary =
        withContext(Dispatchers.IO) {
            routingMutex.withLock {
                requireEngineReady()
                try {
                    val raw = gateway.nativeFetchRegionDetail(
                        handle = nativeHandle,
                        regionId = regionId,
                        regionsApiBase = requireRegionsApiBase()
                    )
                    // The parsed summary is returned unchanged, and its tile counts and skip
                    // warnings are passed to logTileSkipWarnings on the way out.
                    OfflineRegionDetailSummary.fromJson(raw).also { summary ->
                        logTileSkipWarnings(
                            "fetchRegionDetail",
                            regionId,
                            summary.tileCount,
                            summary.tilesSkippedCount,
                            summary.tileListRawCount,
                            warnings = summary.tileSkipWarnings
                        )
                    }
                } catch (error: NativeException) {
                    throw NavigationException.fromErrorCode(error.errorCode, error.errorJson)
                }
            }
        }

    override suspend fun downloadRegion(
        regionId: Long,
        requestTimestampMs: Long,
        onProgress: RegionDownloadProgressListener?
    ): OfflineRegionDownloadResult = withContext(Dispatchers.IO) {
        // Unlike the catalog queries, this takes no routingMutex, so a download request can run
        // alongside listRegions or fetchRegionDetail.
        val coordinator = downloadCoordinator
            ?: throw NavigationException.EngineNotInitialized(
                "download coordinator is not ready"
            )
        coordinator.requestDownload(
            regionId = regionId,
            requestTimestampMs = requestTimestampMs,
            onProgress = onProgress
        )
    }

    override suspend fun pauseRegionDownload(regionId: Long): OfflineRegionPauseResult =
        withContext(Dispatchers.IO) {
            // Throws EngineNotInitialized when no coordinator has been set, before any native call
            // is made.
            val coordinator = downloadCoordinator
                ?: throw NavigationException.EngineNotInitialized(
                    "download coordinator is not ready"
                )
            // A NativeException from the coordinator is rethrown as a NavigationException carrying
            // the same error code and JSON.
            try {
                coordinator.pauseRegionDownload(regionId)
            } catch (error: NativeException) {
                throw NavigationException.fromErrorCode(error.errorCode, error.errorJson)
            }
        }


    override suspend fun resumeRegionDownload(
        regionId: Long,
        requestTimestampMs: Long,
        onProgress: RegionDownloadProgressListener?,
    ): OfflineRegionDownloadResult =
        withContext(Dispatchers.IO) {
            val coordinator =
                downloadCoordinator
                    ?: throw NavigationException.EngineNotInitialized("download coordinator is not ready")
            // One snapshot is used for all three state checks, so they describe the same moment of the
            // queue.
            val snapshot = coordinator.snapshot()
            val manuallyPaused = snapshot.pausedRegionIds.contains(regionId)
            // The recovery map is used only when the region is not paused, pausing or cancelling and is
            // persisted as resumable. For example, a region listed in pausedRegionIds always yields
            // false here, whatever is persisted.
            val canResumeFromRecoveryMap =
                !manuallyPaused &&
                    !snapshot.pausingRegionIds.contains(regionId) &&
                    !snapshot.cancellingRegionIds.contains(regionId) &&
                    isPersistedResumable(regionId)
            coordinator.resumeRegionDownload(
                regionId = regionId,
                requestTimestampMs = requestTimestampMs,
                onProgress = onProgress,
                allowPersistedResume = canResumeFromRecoveryMap,
            )
        }

    override suspend fun cancelRegionDownload(regionId: Long): OfflineRegionCancelResult =
        withContext(Dispatchers.IO) {
            val coordinator =
                downloadCoordinator
                    ?: throw NavigationException.EngineNotInitialized("download coordinator is not ready")
            // Lifecycle-managed regions are cancelled through the coordinator; others directly in native.
            if (coordinator.isLifecycleManaged(regionId)) {
                try {
                    coordinator.cancelRegionDownload(regionId)
                } catch (nativeEx: NativeException) {
                    throw NavigationException.fromErrorCode(nativeEx.errorCode, nativeEx.errorJson)
                }
            } else {
                // The direct native path checks engine readiness itself, because it bypasses the
                // coordinator.
                requireEngineReady()
                try {
                    val rawJson = gateway.nativeCancelRegionDownload(nativeHandle, regionId)
                    OfflineRegionCancelResult.fromJson(rawJson)
                } catch (nativeEx: NativeException) {
                    throw NavigationException.fromErrorCode(nativeEx.errorCode, nativeEx.errorJson)
                }
            }
        }

    /**
      * Deletes local data for [regionId]. Deletes are serialized per region through
      * [regionDeleteGate].
      */
    override suspend fun deleteRegionData(regionId: Long): OfflineRegionDeleteResult =
        withContext(Dispatchers.IO) {
            // The exclusive delete runs inside the per-region gate, so two deletes of the same region
            // never overlap.
            regionDeleteGate.withDeleteSerial(regionId) {
                deleteRegionDataOnce(regionId)
            }
        }

    /**
      * Snapshot of the offline download queue, including the regions currently being deleted.
      */
    override fun regionDownloadQueueSnapshot(): OfflineRegionDownloadQueueSnapshot {
        // Without a coordinator the snapshot has five empty lists and maxConcurrentDownloads = 1, so
        // the result is never null.
        val base =
            downloadCoordinator?.snapshot()
                ?: OfflineRegionDownloadQueueSnapshot(
                    emptyList(),
                    emptyList(),
                    emptyList(),
                    emptyList(),
                    emptyList(),
                    maxConcurrentDownloads = 1,
                )
        val deletingIds = regionDeleteGate.deletingRegionIds()
        // The copy is skipped when nothing is being deleted, and the coordinator's snapshot is
        // returned as is.
        if (deletingIds.isEmpty()) return base
        return base.copy(deletingRegionIds = deletingIds)
    }

    /** Runs the region download and returns its result as a JSON string. */
    internal suspend fun prefetchRegionTilesInternal(
        regionId: Long,
        requestTimestampMs: Long,
        onProgress: RegionDownloadProgressListener?,
    ): String {
        val result = executeDownloadInternal(
            regionId = regionId,
            requestTimestampMs = requestTimestampMs,
            onProgress = onProgress,
        )
        // Keys are snake_case. The "interrupted" key appears only when the result was interrupted, so
        // a missing key means not interrupted. "interrupt_reason" is also left out when the reason is
        // null.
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
            if (result.interrupted) {
                put("interrupted", true)
                result.interruptReason?.let { put("interrupt_reason", it) }
            }
        }.toString()
    }

    override suspend fun getRegionBoundary(
        regionId: Long,
        fetchDetailIfMissing: Boolean,
    ): OfflineRegionBoundary =
        withContext(Dispatchers.IO) {
            routingMutex.withLock {
                requireEngineReady()
                try {
                    var json = gateway.nativeGetRegionBoundary(nativeHandle, regionId)
                    // A blank boundary triggers exactly one detail fetch and one re-read. If the re-read is
                    // still blank, the returned boundary carries that blank string instead of failing.
                    if (json.isBlank() && fetchDetailIfMissing) {
                        gateway.nativeFetchRegionDetail(nativeHandle, regionId, requireRegionsApiBase())
                        json = gateway.nativeGetRegionBoundary(nativeHandle, regionId)
                    }
                    OfflineRegionBoundary(regionId = regionId, geoJson = json)
                } catch (nativeEx: NativeException) {
                    throw NavigationException.fromErrorCode(nativeEx.errorCode, nativeEx.errorJson)
                }
            }
        }


    override suspend fun getInstalledRegionBoundaries(): List<OfflineRegionBoundary> =
        withContext(Dispatchers.IO) {
            routingMutex.withLock {
                requireEngineReady()
                try {
                    val json = gateway.nativeGetInstalledRegionBoundaries(nativeHandle)
                    // Each array element supplies `region_id` and `geo_json`; the latter is kept
                    // as JSON text, so `{"region_id":7,"geo_json":{...}}` becomes regionId 7 with
                    // the object's serialized form.
                    val arr = JSONArray(json)
                    List(arr.length()) { i ->
                        val obj = arr.getJSONObject(i)
                        OfflineRegionBoundary(
                            regionId = obj.getLong("region_id"),
                            geoJson = obj.get("geo_json").toString(),
                        )
                    }
                } catch (e: NativeException) {
                    // Native failures are rethrown as `NavigationException` built from the native
                    // code and error JSON, so callers handle one exception type.
                    throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                }
            }
        }

    override suspend fun getInstalledRegionBoundaryFeatureCollection(): String =
        withContext(Dispatchers.IO) {
            routingMutex.withLock {
                requireEngineReady()
                try {
                    gateway.nativeGetInstalledRegionBoundaryFeatureCollection(nativeHandle)
                } catch (e: NativeException) {
                    throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                }
            }
        }

    // ---- Routing / Guidance / Stateless Utils ----------------------------------------------

    override fun getRoute(params: RouteRequestParams, callback: GarvevelRoutingCallback) {
        // Returns at once; all work and both outcomes reach the caller only through the callback.
        val sessionId = routeSessionIds.incrementAndGet()
        scope.launch {
            // Callbacks are posted to the main looper, so `callback` always runs on the main
            // thread.
            val mainHandler = Handler(Looper.getMainLooper())
            routeCancelRequested = false
            if (nativeHandle != 0L) {
                try {
                    // Failures here are swallowed so a problem clearing the native cancel state
                    // does not stop the request.
                    gateway.nativeClearRoutingCancel(nativeHandle)
                } catch (_: Exception) {
                }
            }
            try {
                // Each phase emits progress and then checks for cancellation before continuing.
                emitRouteProgress(sessionId, RoutePhase.SDK_PREPARE)
                checkRouteCancelled(sessionId, RoutePhase.SDK_PREPARE)

                val normalizedParams = normalizeRouteParams(params)
                emitRouteProgress(sessionId, RoutePhase.JNI_ENTER)
                checkRouteCancelled(sessionId, RoutePhase.JNI_ENTER)

                // Assigned inside the lock and read after it; the debug snapshot needs all three.
                lateinit var routePayload: String
                lateinit var rawNavigationResponse: String
                lateinit var bambooResponse: String
                routingMutex.withLock {
                    requireDataLoaded()
                    val guidanceOptions = bambooOptionsFor(normalizedParams)
                    routePayload = JSONObject(buildValhallaRoutePayload(normalizedParams))
                        .put("guidance_config", guidanceOptions.toJson())
                        .toString()
                    // The location count is read back from the built payload and later checked
                    // against the response.
                    val locationCount =
                        JSONObject(routePayload).getJSONArray("locations").length()
                    // Set once any live native phase is forwarded, which decides whether the
                    // timeline is replayed later.
                    var nativeTimelineSeen = false
                    val progressListener = NativeRoutingProgressListener { progress ->
                        if (progress.operation != 0) {
                            return@NativeRoutingProgressListener
                        }
                        // Unknown ordinals and phases outside the native route timeline are
                        // dropped.
                        val phase = RoutePhase.fromOrdinal(progress.phaseOrdinal)
                            ?: return@NativeRoutingProgressListener
                        if (!isNativeRouteTimelinePhase(phase)) {
                            return@NativeRoutingProgressListener
                        }
                        nativeTimelineSeen = true
                        emitRouteProgress(
                            sessionId,
                            phase,
                            nativeElapsedMs = progress.nativeElapsedMs,
                            sequence = progress.sequence,
                            attemptIndex = progress.attemptIndex,
                        )
                    }
                    // Blocking native call; the listener may fire on each phase while it runs.
                    rawNavigationResponse = gateway.nativeRequest(
                        nativeHandle,
                        ActionType.ROUTE.value,
                        routePayload,
                        progressListener,
                    )
                    // Checked right after the native call returns, so a cancel during routing
                    // discards the result before any further work.
                    checkRouteCancelled(sessionId, RoutePhase.JNI_ENTER)
                    // `first` is the response with its phase timeline removed and `second` is that
                    // timeline.
                    val parsed = parseAndStripPhaseTimeline(rawNavigationResponse)
                    rawNavigationResponse = parsed.first
                    // Replay phases from the response timeline only if none were streamed live.
                    if (!nativeTimelineSeen) {
                        emitNativeRoutePhasesFromTimeline(sessionId, parsed.second)
                    }
                    OsrmRouteParityValidator.validate(rawNavigationResponse, locationCount)
                    emitRouteProgress(sessionId, RoutePhase.JNI_EXIT)
                    checkRouteCancelled(sessionId, RoutePhase.JNI_EXIT)

                    emitRouteProgress(sessionId, RoutePhase.SDK_BAMBOO)
                    checkRouteCancelled(sessionId, RoutePhase.SDK_BAMBOO)
                    // Runs while the mutex is still held, using the same guidance options that
                    // went into the payload.
                    bambooResponse = processBambooEnvelopeLocked(
                        rawNavigationResponse,
                        guidanceOptions,
                    )
                    checkRouteCancelled(sessionId, RoutePhase.SDK_BAMBOO)
                    RerouteShapeValidator.validateNavigationResResponse(bambooResponse)
                }
                // Runs after the lock is released, so parsing does not block other native queries.
                publishRouteDebugSnapshot(routePayload, rawNavigationResponse, bambooResponse)
                emitRouteProgress(sessionId, RoutePhase.SDK_PARSE_DIRECTIONS)
                checkRouteCancelled(sessionId, RoutePhase.SDK_PARSE_DIRECTIONS)
                val route = OfflineDirectionsResponseParser.parse(
                    navigationResJson = bambooResponse,
                    requestParams = normalizedParams,
                    isFromReroute = false,
                )
                // Stores the guidance config for the parsed route; it is rebuilt from the same
                // normalized params rather than reused from inside the lock.
                routeGuidanceContexts[route] = bambooOptionsFor(normalizedParams)
                RoutingStrategyRegistry.recordSuccessSource(RouteSource.Offline)

                emitRouteProgress(sessionId, RoutePhase.SDK_PARSE_DIRECTIONS, RerouteTerminalStatus.SUCCESS)
                mainHandler.post { callback.onRoutingReady(listOf(route)) }
            } catch (e: NavigationException) {
                // Whatever phase was reached, an interruption is reported as a CANCELLED terminal
                // status under SDK_PREPARE; every error, interrupted or not, still reaches
                // `onRoutingError`.
                if (e is NavigationException.Interrupted) {
                    emitRouteProgress(sessionId, RoutePhase.SDK_PREPARE, RerouteTerminalStatus.CANCELLED)
                }
                mainHandler.post { callback.onRoutingError(e) }
            } catch (e: Exception) {
                // Any other exception is also delivered through the error callback; the mutex is
                // released by `withLock` as the exception leaves it.
                mainHandler.post { callback.onRoutingError(e) }
            }
        }
    }


    // ---- Reroute ----

    override fun reroute(
        baseRoute: DirectionsRoute,
        params: RouteRequestParams,
        lastOnRoutePosition: Location,
        routeProgress: NavProgress,
        callback: GarvevelReroutingCallback,
        callOptions: OfflineRerouteCallOptions
    ) {
        // Reroute returns at once and all work happens on the scope. The result or error is always
        // delivered by posting to the main looper, never on the calling thread.
        scope.launch {
        val mainHandler = Handler(Looper.getMainLooper())
        // Captured before any suspension, so every later supersede check compares against the
        // value this run claimed.
        val generation = rerouteGeneration.incrementAndGet()
        val rerouteSessionId = rerouteSessionIds.incrementAndGet()
        // One budget covers preparation, the native request and any full-route fallback. Stages
        // check it through requireRemaining, and the orchestrator reads it when deciding whether a
        // fallback may run.
        val deadline = RerouteDeadline.start()
        val normalizedParams = normalizeRouteParams(params)
        val activeLegIndex = routeProgress.currentLegIndex
        // Zero when the base route has no legs list. It is passed on to the full-route
        // replacement.
        val totalLegCount = baseRoute.legs()?.size ?: 0
        val baseRouteOptions = baseRoute.routeOptions()
        // Prefers the config recorded when the base route itself came from an earlier reroute.
        // Otherwise it is derived from the base route's own options, or from the normalized
        // request if the route carries none.
        val baseRouteBamboo = routeGuidanceContexts[baseRoute]
            ?: bambooOptionsFor(baseRouteOptions ?: normalizedParams)
        val currentRequestBamboo = bambooOptionsFor(normalizedParams)
        // Conflicts are only logged. The base route's config stays authoritative: the request
        // payload and the response fingerprint check both use it.
        val conflictingFields = baseRouteBamboo.conflictingFields(currentRequestBamboo)
        if (conflictingFields.isNotEmpty()) {
            Log.w("valhalla_mobile", "reroute guidance_config conflict fields=${conflictingFields.joinToString()} source=baseRoute authorityFingerprint=${baseRouteBamboo.fingerprint()}")
        }
        // Cancels the previous run's native work, then clears the cancel state so this run's own
        // native call starts unflagged; after a cancel, the clear waits until this run holds the
        // lock and is still current. Failures of either call are ignored.
        val cancelledPrevious = rerouting && nativeHandle != 0L
        if (cancelledPrevious) {
            try { gateway.nativeRerouteCancel(nativeHandle) } catch (ignored: Exception) {}
        }
        if (!cancelledPrevious && nativeHandle != 0L) {
            try { gateway.nativeRerouteClearCancel(nativeHandle) } catch (ignored: Exception) {}
        }
        synchronized(rerouteGeneration) { rerouting = true }
        try {
            emitRerouteProgress(rerouteSessionId, ReroutePhase.SDK_PREPARE)
            // Everything in this block, including the wait on the native call and any full-route
            // replacement it starts, holds the mutex. The block's value is the RerouteNativeResult
            // handled after the lock is released.
            val nativeResult = routingMutex.withLock {
                requireDataLoaded()
                if (nativeHandle == 0L) {
                    throw IllegalStateException("Native engine handle is invalid; call initialize() first")
                }
                if (cancelledPrevious && generation == rerouteGeneration.get()) {
                    try { gateway.nativeRerouteClearCancel(nativeHandle) } catch (ignored: Exception) {}
                }

                // The request origin is taken as the current position. A missing origin throws
                // IllegalArgumentException, which reaches the generic handler and ends as FAILED.
                val origin = params.origin()
                    ?: throw IllegalArgumentException("reroute params.origin required")
                val current = Location("offline-reroute").apply {
                    latitude = origin.latitude(); longitude = origin.longitude()
                }
                // Costing, costing options and filters are mapped from the raw params, not the
                // normalized ones.
                val profile = ValhallaRerouteProfileMapper.fromParams(params)
                // Picks the last on-route position from the current, passive and fallback
                // locations.
                val lastOnRoute = LastOnRouteResolver.resolve(
                    currentPosition = current,
                    candidate = lastOnRoutePosition,
                    fallbackLastLocation = routeProgress.lastLocation,
                )
                val legs = baseRoute.legs() ?: emptyList()
                // The index must name an existing leg. A two-leg route accepts 0 or 1, and a route
                // with a null legs list rejects every index.
                require(activeLegIndex >= 0 && activeLegIndex < legs.size) {
                    "currentLegIndex out of range"
                }

                // ── Shape validation ──
                RerouteShapeValidator.validateDirectionsRoute(baseRoute, activeLegIndex)

                // ── Active-leg geometry projection ──
                //
                // lastOnRoute is snapped onto the active leg geometry.
                val activeLegGeometry = ActiveLegGeometryIndex.fromRouteLeg(
                    legs[activeLegIndex],
                )
                // Yields the snapped point, its residual distance from the leg, and its distance
                // along the leg. The along distance also feeds the corridor window.
                val legProjection = activeLegGeometry.project(
                    lat = lastOnRoute.latitude,
                    lon = lastOnRoute.longitude,
                )
                // Copies lastOnRoute so its other fields are kept, then replaces only the
                // coordinates with the snapped ones.
                val snappedLastOnRoute = Location(lastOnRoute).apply {
                    latitude = legProjection.point.lat
                    longitude = legProjection.point.lng
                }
                Log.i("valhalla_mobile",
                    "reroute start costing=${profile.costing} activeLegIndex=$activeLegIndex " +
                    "lastOnRouteResidualM=${legProjection.residualM} " +
                    "lastOnRouteAlongM=${legProjection.alongM} " +
                    "current=${current.latitude},${current.longitude} " +
                    "lastOnRoute=${snappedLastOnRoute.latitude},${snappedLastOnRoute.longitude}")

                // ── Build reroute request ──
                //
                // The heading comes from the first request bearing; non-finite values are dropped.
                val bearingValue = params.bearings()?.firstOrNull()?.bearing?.toDouble()?.takeIf { it.isFinite() }

                // Callers' per-call options are resolved against the normalized tuning, so both
                // the window build and the request use the same values.
                val tuning = rerouteTuning.normalized()
                val callOpts = callOptions.resolve(tuning)

                // Only an IllegalStateException whose message is exactly no_guidance_usable_d
                // becomes a null context. Any other exception, including other
                // IllegalStateExceptions, propagates.
                val preparedContext = try {
                    CorridorWindowBuilder.build(
                        baseRoute = baseRoute,
                        activeLegIndex = activeLegIndex,
                        lastOnRouteLat = snappedLastOnRoute.latitude,
                        lastOnRouteLon = snappedLastOnRoute.longitude,
                        windowBackwardM = tuning.windowBackwardM,
                        windowForwardM = tuning.windowForwardM,
                        maxFrontExtensionM = tuning.maxFrontExtensionM,
                        allowRecoverableD = tuning.allowRecoverableD,
                        activeLegGeometry = activeLegGeometry,
                        lastOnRouteAlongM = legProjection.alongM,
                    ).prepared
                } catch (e: IllegalStateException) {
                    // No usable D point: continue without a window and try the full-route fallback.
                    if (e.message == "no_guidance_usable_d") null else throw e
                }
                // Checked after preparation, before any request is built, so a spent budget stops
                // the run here.
                deadline.requireRemaining("sdk_prepare")
                // Only the current point carries a bearing. The snapped on-route point is sent
                // without one.
                val currentPoint = ShapePoint(
                    lat = current.latitude,
                    lon = current.longitude,
                    heading = bearingValue
                )
                val pointLastOnRoute = ShapePoint(
                    lat = snappedLastOnRoute.latitude,
                    lon = snappedLastOnRoute.longitude,
                )

                // Without a window there is nothing to rejoin. The orchestrator is asked with a
                // synthetic exception carrying the same reason. If allowed, the full replacement
                // runs while the lock is still held. Otherwise that exception is thrown and the
                // run ends as FAILED.
                val primaryResult = if (preparedContext == null) {
                    val fallbackReason = IllegalStateException("no_guidance_usable_d")
                    if (DRelatedFallbackOrchestrator.mayRunFullRouteFallback(fallbackReason, deadline)) {
                        val replacement = executeFullRouteReplacementLocked(
                            normalizedParams,
                            baseRouteBamboo,
                            baseRouteOptions,
                            totalLegCount,
                            activeLegIndex,
                            deadline,
                        )
                        // The reroute JSON is empty because a full replacement skips parsing and
                        // merging below.
                        RerouteNativeResult(
                            rerouteJson = "",
                            requestPayload = replacement.requestPayload,
                            preparedContext = null,
                            fallbackContext = null,
                            fullReplacement = replacement,
                        )
                    } else {
                        throw fallbackReason
                    }
                } else {
                    // Built with the base route's guidance config rather than the current
                    // request's, matching the fingerprint checked on the response. The remaining
                    // deadline is checked again and sent with the request.
                    val payload = RequestBuilder.rerouteToOriginalRouteRequest(
                        currentPoint,
                        pointLastOnRoute,
                        preparedContext,
                        baseRouteBamboo,
                        profile.costing,
                        profile.costingOptions,
                        profile.filters,
                        tuning.windowBackwardM,
                        tuning.windowForwardM,
                        tuning.maxCandidates,
                        maxFrontExtensionM = tuning.maxFrontExtensionM,
                        allowLegEndFallback = callOpts.allowLegEndFallback,
                        allowRecoverableD = tuning.allowRecoverableD,
                        legEndFallbackMaxDistanceM = callOpts.legEndFallbackMaxDistanceM,
                        rerouteAlgorithm = tuning.rerouteAlgorithm,
                        matrixLocations = tuning.matrixLocations,
                        stopAfterFirstSuccessfulRoute = tuning.stopAfterFirstSuccessfulRoute,
                        routeAttemptLimit = tuning.routeAttemptLimit,
                        deadlineRemainingMs = deadline.requireRemaining("native_request"),
                    )
                    try {
                        emitRerouteProgress(rerouteSessionId, ReroutePhase.JNI_ENTER)
                        // Native progress events are forwarded only when operation is 1. Ordinals
                        // that fromOrdinal does not recognise are dropped. The attempt total comes
                        // from tuning, not from the native side.
                        val rerouteJson = gateway.nativeRerouteToOriginalRoute(nativeHandle, payload) { progress ->
                            if (progress.operation == 1) {
                                ReroutePhase.fromOrdinal(progress.phaseOrdinal)?.let { phase ->
                                    emitRerouteProgress(
                                        rerouteSessionId,
                                        phase,
                                        attemptIndex = progress.attemptIndex,
                                        attemptLimit = tuning.routeAttemptLimit,
                                        nativeElapsedMs = progress.nativeElapsedMs,
                                        sequence = progress.sequence,
                                    )
                                }
                            }
                        }
                        emitRerouteProgress(rerouteSessionId, ReroutePhase.JNI_EXIT)
                        RerouteNativeResult(rerouteJson, payload, preparedContext, null)
                    } catch (e: NativeException) {
                        RerouteDebugSnapshotPublisher.publishIfCurrent(
                            applicationContext,
                            { generation == rerouteGeneration.get() },
                            {
                                RerouteDebugSnapshotBuilder.buildNativeFailure(
                                    payload,
                                    e.errorCode,
                                    e.errorJson,
                                    preparedContext,
                                    null,
                                )
                            },
                        )
                        val nativeFailure = NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                        if (!DRelatedFallbackOrchestrator.mayRunFullRouteFallback(nativeFailure, deadline)) {
                            throw nativeFailure
                        }
                        val replacement = try {
                            executeFullRouteReplacementLocked(
                                normalizedParams,
                                baseRouteBamboo,
                                baseRouteOptions,
                                totalLegCount,
                                activeLegIndex,
                                deadline,
                            )
                        } catch (t: Throwable) {
                            // If the replacement fails too, the original native failure stays
                            // attached as a suppressed exception.
                            t.addSuppressed(nativeFailure)
                            throw t
                        }
                        RerouteNativeResult(
                            rerouteJson = "",
                            requestPayload = payload,
                            preparedContext = preparedContext,
                            fallbackContext = null,
                            fullReplacement = replacement,
                        )
                    }
                }
                primaryResult
            }

            // A full replacement already is a complete route, so parsing and merging are skipped.
            val fullReplacement = nativeResult.fullReplacement
            if (fullReplacement != null) {
                if (generation != rerouteGeneration.get()) {
                    emitRerouteProgress(
                        rerouteSessionId,
                        ReroutePhase.SDK_PARSE_DIRECTIONS,
                        terminalStatus = RerouteTerminalStatus.SUPERSEDED,
                    )
                    // Leaving the coroutine still runs finally, which resets rerouting only if
                    // this run is current.
                    return@launch
                }
                publishRouteDebugSnapshot(
                    requestPayload = fullReplacement.requestPayload,
                    gorouteAdapted = fullReplacement.nativeRouteJson,
                    bambooPost = fullReplacement.bambooJson,
                )
                RoutingStrategyRegistry.recordSuccessSource(RouteSource.Offline)
                emitRerouteProgress(
                    rerouteSessionId,
                    ReroutePhase.SDK_PARSE_DIRECTIONS,
                    terminalStatus = RerouteTerminalStatus.SUCCESS,
                )
                mainHandler.post {
                    callback.onRerouteReady(listOf(fullReplacement.route))
                }
                return@launch
            }

            // Only the primary path reaches here, so the JSON is the native reroute answer.
            val rerouteJson = nativeResult.rerouteJson
            // Checked before parsing so a superseded run does no further work.
            if (generation != rerouteGeneration.get()) {
                Log.i("valhalla_mobile", "reroute superseded gen=$generation")
                emitRerouteProgress(
                    rerouteSessionId,
                    ReroutePhase.SDK_MERGE,
                    terminalStatus = RerouteTerminalStatus.SUPERSEDED,
                )
                return@launch
            }

            emitRerouteProgress(rerouteSessionId, ReroutePhase.SDK_MERGE)

            val response = try {
                // A null parse throws InvalidConfig and a fingerprint mismatch throws
                // IllegalArgumentException. Both are caught below and handed to the full-route
                // fallback.
                val parsed = RerouteResponseBoundaryParser.parse(rerouteJson, normalizedParams)
                    ?: throw NavigationException.InvalidConfig("Invalid reroute response: missing reroute_prefix_leg or rejoin_meta")
                if (parsed.guidanceConfigFingerprint != baseRouteBamboo.fingerprint()) {
                    throw IllegalArgumentException("reroute guidance config fingerprint mismatch")
                }
                parsed
            } catch (e: Throwable) {
                // Throws Interrupted if a newer reroute started, or rethrows the parse failure if
                // a fallback is not allowed. Either way the outer handlers report it.
                val replacement = fullReplacementAfter(
                    generation,
                    deadline,
                    e,
                    normalizedParams,
                    baseRouteBamboo,
                    baseRouteOptions,
                    totalLegCount,
                    activeLegIndex,
                )
                publishRouteDebugSnapshot(
                    requestPayload = replacement.requestPayload,
                    gorouteAdapted = replacement.nativeRouteJson,
                    bambooPost = replacement.bambooJson,
                )
                RoutingStrategyRegistry.recordSuccessSource(RouteSource.Offline)
                emitRerouteProgress(
                    rerouteSessionId,
                    ReroutePhase.SDK_PARSE_DIRECTIONS,
                    terminalStatus = RerouteTerminalStatus.SUCCESS,
                )
                mainHandler.post {
                    callback.onRerouteReady(listOf(replacement.route))
                }
                return@launch
            }

            // With a prepared context the response is merged against the corridor window. The
            // mergeFallback branch runs only when that is null, and requireNotNull throws
            // IllegalArgumentException if no fallback context exists either.
            val mergeResult = try {
                nativeResult.preparedContext?.let { PlatformRouteMerger.merge(baseRoute, it, response) }
                    ?: PlatformRouteMerger.mergeFallback(
                        baseRoute,
                        requireNotNull(nativeResult.fallbackContext),
                        response,
                    )
            } catch (e: IllegalArgumentException) {
                Log.e("valhalla_mobile", "reroute merge quality rejected", e)
                RerouteDebugSnapshotPublisher.publishIfCurrent(
                    applicationContext,
                    { generation == rerouteGeneration.get() },
                    { buildMergeRejectedSnapshot(nativeResult, rerouteJson, response, e) },
                )
                val replacement = fullReplacementAfter(
                    generation,
                    deadline,
                    e,
                    normalizedParams,
                    baseRouteBamboo,
                    baseRouteOptions,
                    totalLegCount,
                    activeLegIndex,
                )
                publishRouteDebugSnapshot(
                    requestPayload = replacement.requestPayload,
                    gorouteAdapted = replacement.nativeRouteJson,
                    bambooPost = replacement.bambooJson,
                )
                PlatformRouteMerger.Result(replacement.route)
            }

            val mergedRoute = mergeResult.route
            // Recorded before the supersede check, so the merged route carries its guidance config
            // if it is later used as a base. Weak keys let the entry go once the route is no
            // longer referenced.
            routeGuidanceContexts[mergedRoute] = baseRouteBamboo
            // Last supersede check, made after the merge and before any success is reported.
            if (generation != rerouteGeneration.get()) {
                Log.i("valhalla_mobile", "reroute superseded before callback gen=$generation")
                emitRerouteProgress(
                    rerouteSessionId,
                    ReroutePhase.SDK_PARSE_DIRECTIONS,
                    terminalStatus = RerouteTerminalStatus.SUPERSEDED,
                )
                return@launch
            }
            RerouteDebugSnapshotPublisher.publishIfCurrent(
                applicationContext,
                { generation == rerouteGeneration.get() },
                { buildSuccessSnapshot(nativeResult, rerouteJson, response) },
            )
            Log.i("valhalla_mobile", "reroute success responseBytes=${rerouteJson.length}")
            RoutingStrategyRegistry.recordSuccessSource(RouteSource.Offline)
            emitRerouteProgress(
                rerouteSessionId,
                ReroutePhase.SDK_PARSE_DIRECTIONS,
                terminalStatus = RerouteTerminalStatus.SUCCESS,
            )
            mainHandler.post { callback.onRerouteReady(listOf(mergedRoute)) }
        } catch (e: NavigationException) {
            if (generation != rerouteGeneration.get()) {
                Log.i("valhalla_mobile", "reroute superseded error gen=$generation")
                emitRerouteProgress(
                    rerouteSessionId,
                    ReroutePhase.SDK_PREPARE,
                    terminalStatus = RerouteTerminalStatus.SUPERSEDED,
                )
                return@launch
            }
            val terminalStatus = if (e is NavigationException.Interrupted) {
                RerouteTerminalStatus.CANCELLED
            } else {
                RerouteTerminalStatus.FAILED
            }
            emitRerouteProgress(
                rerouteSessionId,
                ReroutePhase.SDK_PREPARE,
                terminalStatus = terminalStatus,
            )
            Log.w("valhalla_mobile", "reroute failed: ${e.message}")
            mainHandler.post { callback.onReroutingError(e) }
        } catch (e: Exception) {
            if (generation != rerouteGeneration.get()) {
                Log.i("valhalla_mobile", "reroute superseded error gen=$generation")
                emitRerouteProgress(
                    rerouteSessionId,
                    ReroutePhase.SDK_PREPARE,
                    terminalStatus = RerouteTerminalStatus.SUPERSEDED,
                )
                return@launch
            }
            emitRerouteProgress(
                rerouteSessionId,
                ReroutePhase.SDK_PREPARE,
                terminalStatus = RerouteTerminalStatus.FAILED,
            )
            Log.w("valhalla_mobile", "reroute failed: ${e.message}")
            mainHandler.post { callback.onReroutingError(e) }
        } finally {
            synchronized(rerouteGeneration) {
                if (generation == rerouteGeneration.get()) {
                    rerouting = false
                }
            }
        }
        }
    }

    /**
     * Runs after the mutex was released, so it takes the lock again and checks the data is loaded
     * before the replacement. The supersede check comes before the orchestrator's gate. Any
     * failure keeps the original cause as a suppressed exception.
     */
    private suspend fun fullReplacementAfter(
        generation: Int,
        deadline: RerouteDeadline,
        cause: Throwable,
        params: RouteRequestParams,
        guidanceConfig: BambooGuidanceConfig,
        baseRouteOptions: RouteRequestParams?,
        totalLegCount: Int,
        activeLegIndex: Int,
    ): FullRouteReplacementExecutor.Result {
        if (generation != rerouteGeneration.get()) throw NavigationException.Interrupted("reroute superseded")
        if (!DRelatedFallbackOrchestrator.mayRunFullRouteFallback(cause, deadline)) throw cause
        try {
            return routingMutex.withLock {
                requireDataLoaded()
                executeFullRouteReplacementLocked(
                    params,
                    guidanceConfig,
                    baseRouteOptions,
                    totalLegCount,
                    activeLegIndex,
                    deadline,
                )
            }
        } catch (e: Throwable) {
            // Keep the failure that triggered the fallback attached to the fallback's own failure.
            e.addSuppressed(cause)
            throw e
        }
    }

    /**
     * Snapshot for a merge rejected at the SDK_MERGE stage. The gorouteAdapted argument receives
     * the raw native reroute JSON.
     */
    private fun buildMergeRejectedSnapshot(
        nativeResult: RerouteNativeResult,
        gorouteAdapted: String,
        response: ParsedRerouteResponse,
        error: IllegalArgumentException,
    ): String = RerouteDebugSnapshotBuilder.build(
        requestPayload = nativeResult.requestPayload,
        rerouteJson = gorouteAdapted,
        selectionMode = response.meta.selectionMode,
        preparedContext = nativeResult.preparedContext,
        fallbackContext = nativeResult.fallbackContext,
        validationStage = RerouteDebugValidationStage.SDK_MERGE,
        validationStatus = RerouteDebugValidationStatus.REJECTED,
        mergeReject = error,
    )

    /**
     * Snapshot for a merged route validated at the POST_SDK_MERGE stage. It carries no failure.
     */
    private fun buildSuccessSnapshot(
        nativeResult: RerouteNativeResult,
        gorouteAdapted: String,
        response: ParsedRerouteResponse,
    ): String = RerouteDebugSnapshotBuilder.build(
        requestPayload = nativeResult.requestPayload,
        rerouteJson = gorouteAdapted,
        selectionMode = response.meta.selectionMode,
        preparedContext = nativeResult.preparedContext,
        fallbackContext = nativeResult.fallbackContext,
        validationStage = RerouteDebugValidationStage.POST_SDK_MERGE,
        validationStatus = RerouteDebugValidationStatus.VALIDATED,
    )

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


    override suspend fun getCountiesInRadius(
        latitude: Double,
        longitude: Double,
        radiusMeters: Double,
        options: OfflineCountyQueryOptions,
        onProgress: OfflineCountyQueryProgressListener?,
    ): OfflineCountyQueryResult {
        require(LatLngValidation.isPlausible(latitude, longitude)) { "invalid county query center" }
        require(radiusMeters.isFinite() && radiusMeters > 0.0) { "radiusMeters must be positive" }
        val request = JSONObject()
            .put("query", "radius")
            .put("center", JSONObject().put("lat", latitude).put("lon", longitude))
            .put("radius_m", radiusMeters)
        return queryCounties(request, options, onProgress)
    }

    /**
     * The route geometry goes to native code as [lon, lat] pairs; a route without a decodable
     * geometry is rejected.
     */
    override suspend fun getCountiesAlongRoute(
        route: DirectionsRoute,
        options: OfflineCountyQueryOptions,
        onProgress: OfflineCountyQueryProgressListener?,
    ): OfflineCountyQueryResult {
        val points = Polyline6Codec.decodePlausiblePoints(route.geometry().orEmpty())
        require(points.size >= 2) { "route has no geometry to query counties along" }
        val coordinates = JSONArray()
        points.forEach { coordinates.put(JSONArray().put(it.lng).put(it.lat)) }
        val request = JSONObject()
            .put("query", "route")
            .put("coordinates", coordinates)
        return queryCounties(request, options, onProgress)
    }

    /**
     * Adds the normalized options to the request, reports QUERYING and COMPLETED around the
     * native query and parses its result. Runs under routingMutex; cancelCountyQuery does not
     * take the lock, so it can stop a query in flight.
     */
    private suspend fun queryCounties(
        request: JSONObject,
        options: OfflineCountyQueryOptions,
        onProgress: OfflineCountyQueryProgressListener?,
    ): OfflineCountyQueryResult = withContext(Dispatchers.IO) {
        val normalized = options.normalized()
        request
            .put("supported_countries", JSONArray(normalized.supportedCountries))
            .put("max_concurrent_detail_requests", normalized.maxConcurrentDetailRequests)
            .put("max_additional_attempts", normalized.maxAdditionalAttempts)
            .put("initial_backoff_ms", normalized.initialBackoffMs)
            .put("max_backoff_ms", normalized.maxBackoffMs)
            .put("backoff_multiplier", normalized.backoffMultiplier)
            .put("jitter_ratio", normalized.jitterRatio)
        onProgress?.onProgress(OfflineCountyQueryProgress(OfflineCountyQueryPhase.QUERYING))
        val json = routingMutex.withLock {
            requireEngineReady()
            try {
                gateway.nativeQueryCounties(nativeHandle, requireRegionsApiBase(), request.toString())
            } catch (e: NativeException) {
                throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
            }
        }
        OfflineCountyQueryParser.parseCountyQueryResult(json).also {
            onProgress?.onProgress(OfflineCountyQueryProgress(OfflineCountyQueryPhase.COMPLETED))
        }
    }

    override fun cancelCountyQuery() {
        val handle = nativeHandle
        if (handle == 0L) return
        try {
            gateway.nativeCancelCountyQuery(handle)
        } catch (e: Exception) {
            Log.w(LOG_TAG, "cancelCountyQuery native failed: ${e.message}")
        }
    }

    /**
     * Called by OfflineEngineLeaseCoordinator when a newer engine waits for the native process
     * lease: the engine takes no more work (RETIRING), cancels routing in flight, then shuts down
     * and hands the lease on.
     */
    internal fun beginRetirementForReplacement() {
        if (state == EngineState.RETIRING || state == EngineState.SHUTDOWN) return
        state = EngineState.RETIRING
        cancelRoute()
        cancelReroute()
        scope.launch {
            try {
                shutdown()
            } catch (e: Exception) {
                Log.w(LOG_TAG, "retirement shutdown failed: ${e.message}")
            } finally {
                OfflineEngineLeaseCoordinator.releaseEngine(this@OfflineNavigationEngine)
            }
        }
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
