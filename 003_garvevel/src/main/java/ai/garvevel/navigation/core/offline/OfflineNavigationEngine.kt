/*
 * Wraps a native offline routing gateway and holds the per-session state around it: lifecycle
 * state, API base URLs, the native handle, reroute counters, listeners and a cancel flag. Native
 * calls go through the gateway using the shared nativeHandle, after requireEngineReady or
 * requireDataLoaded has been called, and NativeException is rethrown as NavigationException via
 * fromErrorCode. Route results may carry a phase timeline, which is parsed, stripped from the JSON
 * and replayed to the route listener, with cancellation checked after each phase. Listener
 * callbacks are isolated so a throwing listener only logs a warning. Region checks read persisted
 * region state from the native layer.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.navigation.core.offline.bamboo.BambooGuidanceConfig
import ai.garvevel.navigation.core.offline.datamanagement.OfflineNativeGateway
import ai.garvevel.navigation.core.offline.region.RegionDeleteGate
import ai.garvevel.navigation.core.offline.region.RegionDownloadAutoRetrier
import ai.garvevel.navigation.core.offline.region.RegionDownloadCoordinator
import ai.garvevel.navigation.core.offline.region.RegionDownloadStatus
import android.content.Context
import android.util.Log
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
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
    private val gateway: OfflineNativeGateway,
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
     * Lifecycle states of the engine. The state field starts at CREATED.
     */
    enum class EngineState {
        CREATED,
        INITIALIZED,
        DATA_LOADED,
        SHUTDOWN,
    }

    private val routingMutex = Mutex()
    internal val regionDeleteGate: RegionDeleteGate = RegionDeleteGate()

    /**
     * Volatile so that threads calling into the engine see the latest lifecycle state without
     * taking a lock.
     */
    @Volatile private var state: EngineState = EngineState.CREATED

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
        terminal: RerouteTerminalStatus? = null,
        nativeElapsedMs: Long = -1L,
        sequence: Int = -1,
    ) {
        // Reads the volatile listener once into a local, so a concurrent clear between the null
        // check and the call cannot cause a null dereference.
        val listener = rerouteProgressListener ?: return
        try {
            listener.onRerouteProgress(
                RerouteProgressEvent(
                    offlineSessionId = sessionId,
                    phase = phase,
                    attemptIndex = attemptIndex,
                    attemptLimit = attemptLimit,
                    terminalStatus = terminal,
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
                    offlineSessionId = sessionId,
                    phase = phase,
                    terminalStatus = terminal,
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
        if (!routeCancelRequested) return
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


}
