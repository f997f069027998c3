/*
 * Computes offline reroutes through a native engine reached via the gateway. Each reroute call
 * launches a coroutine that snaps the last on-route position onto the active leg and builds a
 * corridor window around it. It then asks the native side for a path back to the original route,
 * parses that answer and merges it into the base route. If the window, native call, parse or merge
 * fails, a full-route replacement may run instead, gated by DRelatedFallbackOrchestrator and one
 * shared deadline. A generation counter lets a newer reroute supersede older ones, and a mutex
 * serialises all native routing.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.kits.directions.models.RouteRequestParams
import ai.garvevel.navigation.core.navigator.NavProgress
import ai.garvevel.navigation.core.offline.bamboo.BambooGuidanceConfig
import ai.garvevel.navigation.core.offline.datamanagement.OfflineNativeGateway
import ai.garvevel.navigation.core.offline.models.RequestBuilder
import ai.garvevel.navigation.core.offline.models.ShapePoint
import ai.garvevel.navigation.core.routefetcher.GarvevelReroutingCallback
import ai.garvevel.navigation.core.routefetcher.RoutingStrategyRegistry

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

/**
 * The constructor is private, so instances are created only from inside this class, with the
 * gateway that every native reroute and cancel call goes through.
 */
class OfflineNavigationEngine private constructor(
    private val gateway: OfflineNativeGateway,
) : OfflineNavigationSdk {
    /**
     * Serialises native routing. The primary reroute call and every full-route replacement run
     * inside withLock, so two reroutes never drive the native engine at the same time. Cancelling
     * an older in-flight run is done before taking the lock, so the new run can interrupt the run
     * that holds it.
     */
    private val routingMutex = Mutex()

    /**
     * Zero means no usable native engine. Reroute skips cancel and clear when it is zero and
     * throws IllegalStateException inside the lock.
     */
    private var nativeHandle: Long = 0L

    /**
     * SupervisorJob keeps one failed reroute coroutine from cancelling the scope and later
     * reroutes. Dispatchers.Default keeps routing work off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * True while a reroute is in flight. A new reroute that sees it set asks the native side to
     * cancel first. Only the run whose generation is still current resets it in finally, so an
     * older run that ends late cannot clear the flag of a newer one.
     */
    @Volatile
    private var rerouting = false

    /**
     * Bumped at the start of every reroute. Each run keeps its own value and compares it with the
     * current one to learn whether a newer reroute began. For example, run A takes 1 and run B
     * takes 2; when A finishes, 1 != 2, so A reports SUPERSEDED and never calls back.
     */
    private val rerouteGeneration = AtomicInteger()

    /**
     * Tags the progress events of one run. It is used for nothing else.
     */
    private val rerouteSessionIds = AtomicLong()

    // Guidance config each route was built with; a reroute reads it for its base route.
    private val routeGuidanceContexts =
        Collections.synchronizedMap(WeakHashMap<DirectionsRoute, BambooGuidanceConfig>())

    /**
     * Passed to the debug snapshot publisher and may be null.
     */
    @Volatile
    private var applicationContext: Context? = null

    /**
     * Read once per reroute and normalized before use. Volatile so a value set on another thread
     * is seen by the next reroute.
     */
    @Volatile
    private var rerouteTuning: OfflineRerouteTuning = OfflineRerouteTuning()

    /**
     * Each helper creates a fresh NativeBridge for a single call and needs no engine instance or
     * handle.
     */
    companion object {
        // The native side builds the config from the two paths. The result is passed through
        // OfflineValhallaConfigAugment.augment before it is returned.
        fun buildConfig(tileExtractPath: String, tileDirPath: String): String {
            val config = NativeBridge().nativeBuildConfig(tileExtractPath, tileDirPath)
            return OfflineValhallaConfigAugment.augment(config)
        }

        fun getSdkVersion(): String = NativeBridge().nativeSdkVersion()

        fun getEngineVersion(): String = NativeBridge().nativeEngineVersion()

        fun getNativeBuildVersion(): String = NativeBridge().nativeNativeBuildVersion()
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
        // native call starts unflagged. Failures of either call are ignored.
        if (rerouting && nativeHandle != 0L) {
            try { gateway.nativeRerouteCancel(nativeHandle) } catch (ignored: Exception) {}
        }
        if (nativeHandle != 0L) {
            try { gateway.nativeRerouteClearCancel(nativeHandle) } catch (ignored: Exception) {}
        }
        rerouting = true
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
                    currentLocation = current,
                    passiveLocation = lastOnRoutePosition,
                    fallbackLocation = routeProgress.lastLocation,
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
                    latitude = lastOnRoute.latitude,
                    longitude = lastOnRoute.longitude,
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
                val bearingValue = params.bearings()?.firstOrNull()?.bearing?.takeIf { it.isFinite() }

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
                        lastOnRouteLng = snappedLastOnRoute.longitude,
                        backwardWindowM = tuning.windowBackwardM,
                        forwardWindowM = tuning.windowForwardM,
                        maxFrontExtensionM = tuning.maxFrontExtensionM,
                        allowRecoverableD = tuning.allowRecoverableD,
                        activeLegGeometry = activeLegGeometry,
                        projectedAlongM = legProjection.alongM,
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
                    lng = current.longitude,
                    bearing = bearingValue
                )
                val pointLastOnRoute = ShapePoint(
                    lat = snappedLastOnRoute.latitude,
                    lng = snappedLastOnRoute.longitude,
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
                        dynamicMaxFrontExtensionM = tuning.maxFrontExtensionM,
                        includeDebug = false,
                        allowLegEndFallback = callOpts.allowLegEndFallback,
                        dynamicAllowRecoverableD = tuning.allowRecoverableD,
                        dynamicLegEndFallbackMaxDistanceM = callOpts.legEndFallbackMaxDistanceM,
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
                                        attemptTotal = tuning.routeAttemptLimit,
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
            if (generation == rerouteGeneration.get()) {
                rerouting = false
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
        nativeRerouteJson = gorouteAdapted,
        selectionMode = response.meta.selectionMode,
        preparedContext = nativeResult.preparedContext,
        fallbackContext = nativeResult.fallbackContext,
        validationStage = RerouteDebugValidationStage.SDK_MERGE,
        validationStatus = RerouteDebugValidationStatus.REJECTED,
        validationFailure = error,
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
        nativeRerouteJson = gorouteAdapted,
        selectionMode = response.meta.selectionMode,
        preparedContext = nativeResult.preparedContext,
        fallbackContext = nativeResult.fallbackContext,
        validationStage = RerouteDebugValidationStage.POST_SDK_MERGE,
        validationStatus = RerouteDebugValidationStatus.VALIDATED,
    )
}
