/*
 * Exposes a native offline routing engine through suspend queries and a callback-based route
 * request. Every call that uses `nativeHandle` runs on the IO dispatcher while holding one shared
 * mutex, so only one native operation runs at a time. `getRoute` launches a coroutine that
 * normalizes the request and builds a JSON payload carrying the guidance config. It then calls the
 * native engine, strips and validates the response, runs the bamboo envelope step, parses a
 * `DirectionsRoute` and posts the outcome to the main thread. A session counter tags each
 * request's progress events, and a volatile cancel flag is checked between phases.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.kits.directions.models.RouteRequestParams
import ai.garvevel.navigation.core.offline.bamboo.BambooGuidanceConfig
import ai.garvevel.navigation.core.offline.datamanagement.OfflineNativeGateway
import ai.garvevel.navigation.core.offline.region.OfflineRegionBoundary
import ai.garvevel.navigation.core.routefetcher.GarvevelRoutingCallback
import ai.garvevel.navigation.core.routefetcher.RoutingStrategyRegistry
import android.os.Handler
import android.os.Looper
import java.util.Collections
import java.util.WeakHashMap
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
 * Fully offline navigation via the native engine.
 *
 * Routing JNI calls are serialized by a mutex.
 *
 * Implements [OfflineNavigationSdk].
 */
public class OfflineNavigationEngine private constructor() : OfflineNavigationSdk {
    /**
     * Single bridge instance through which every native call on the engine handle is made.
     */
    private val gateway: OfflineNativeGateway = NativeBridge()

    /**
     * Held around each use of `nativeHandle`; in `getRoute` it covers the native request,
     * validation and bamboo processing together, so another query cannot interleave between them.
     */
    private val routingMutex = Mutex()

    /**
     * The SupervisorJob keeps one failed route coroutine from cancelling the scope or other
     * requests, and the IO dispatcher suits the blocking native calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Zero means no native engine; `getRoute` skips clearing the native cancel state while it is
     * zero, and the ready and loaded checks guard the remaining uses.
     */
    private var nativeHandle: Long = 0

    /**
     * Incremented once per `getRoute`, so the first request gets id 1; the id tags that request's
     * progress events and cancellation checks.
     */
    private val routeSessionIds = AtomicLong()

    /**
     * Weak keys let entries drop once a route is no longer referenced elsewhere; the map is
     * synchronized because routes are added from IO threads.
     */
    private val routeGuidanceContexts: MutableMap<DirectionsRoute, BambooGuidanceConfig> =
        Collections.synchronizedMap(WeakHashMap<DirectionsRoute, BambooGuidanceConfig>())

    /**
     * Volatile so a cancel written on another thread is seen by the route coroutine; each new
     * `getRoute` resets it, so a cancel issued before a request starts has no effect on it.
     */
    @Volatile
    private var routeCancelRequested: Boolean = false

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
                            geoJsonFramed = obj.get("geo_json").toString(),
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
        scope.launch {
            // Callbacks are posted to the main looper, so `callback` always runs on the main
            // thread.
            val mainHandler = Handler(Looper.getMainLooper())
            val sessionId = routeSessionIds.incrementAndGet()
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
                            elapsedMs = progress.nativeElapsedMs,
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
                    navigationResponseJson = bambooResponse,
                    requestParams = normalizedParams,
                    rotateRouteCacheId = false,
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

    /** Companion version helpers (JNI). */
    public companion object {
        /**
         * Builds the native engine config JSON for the given tile paths and augments it via
         * [OfflineValhallaConfigAugment].
         */
        public fun buildConfig(tileExtractPath: String, tileDirPath: String): String {
            // Uses a fresh bridge and no engine handle, so it works before any engine exists; the
            // version properties below also create a new bridge on every read.
            val json = NativeBridge().nativeBuildConfig(tileExtractPath, tileDirPath)
            return OfflineValhallaConfigAugment.augment(json)
        }

        /** Navigation SDK version reported by the native library. */
        public val sdkVersion: String get() = NativeBridge().nativeSdkVersion()

        /** Native engine version. */
        public val engineVersion: String get() = NativeBridge().nativeEngineVersion()

        /** Native build version string. */
        public val nativeBuildVersion: String get() = NativeBridge().nativeNativeBuildVersion()
    }
}
