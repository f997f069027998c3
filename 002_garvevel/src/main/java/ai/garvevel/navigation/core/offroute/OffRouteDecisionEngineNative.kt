/*
 * Wraps the superclass off-route decision engine with a native engine reached through
 * NativeOffRouteBridge, and falls back to the superclass whenever the bridge is not valid. Each
 * decide or step-adjustment call runs under a lock on the bridge. It first pushes the route hint
 * and a one-shot route-changed flag, then the location sample and geometry metrics, and converts
 * the native output into Kotlin results. Location updates are thinned into a bounded trace held by
 * a ParallelRoadDetector. A requested probe processes that trace on a background Handler, and
 * decide feeds the detector's observation to the native side. Route changes and resets clear
 * native and detector state and re-arm the route-changed flag.
 */
package ai.garvevel.navigation.core.offroute

import ai.garvevel.kits.directions.models.LegStep
import ai.garvevel.kits.geojson.Point
import ai.garvevel.navigation.core.navigation.NavEngineConfig
import ai.garvevel.navigation.core.navigator.NavProgress
import ai.garvevel.navigation.core.utils.MeasurementUtils
import ai.garvevel.navigation.internal.core.ParallelRoadNativeConfig
import ai.garvevel.navigation.internal.core.ParallelRoadDetector
import ai.garvevel.navigation.internal.core.OffRouteEvent2
import ai.garvevel.navigation.internal.core.OffRouteMetrics
import ai.garvevel.navigation.internal.core.DecisionResult
import ai.garvevel.navigation.internal.core.DecisionInput
import ai.garvevel.navigation.internal.core.RouteStepContext
import ai.garvevel.navigation.internal.core.RouteProfile
import ai.garvevel.navigation.internal.core.SnapToRoadTracePoint

import android.location.Location
import android.os.Handler

/**
 * Every override checks nativeBridge.isValid and delegates to the superclass logic when it is
 * false, so the superclass stays the fallback decision path.
 */
open class OffRouteDecisionEngineNative(
    profile: RouteProfile,
    previousProfile: RouteProfile,
    private val config: NavEngineConfig
) : OffRouteDecisionEngine(profile, previousProfile) {

    /**
     * Used as the lock in decide and getStepAdjustmentSuggestion. Validity is checked once before
     * the lock as a fast path and again once the lock is held.
     */
    private val nativeBridge = NativeOffRouteBridge()
    /**
     * Holds one of the HINT_ constants, recomputed from the current step on each
     * updateRouteContext. It is passed to the native side at the start of every native decision
     * call.
     */
    private var lastRouteHint = HINT_NONE
    /**
     * Holds the recent trace points and the route object they belong to. Sampling locks on it,
     * probes process it, and decide hands its state to the native engine.
     */
    private val parallelRoadRerouteDetector = ParallelRoadDetector()
    fun isNativeEngineActive(): Boolean = nativeBridge.isValid
    /** Set on route change or reset; cleared once passed to the native route context. */
    @Volatile
    private var pendingRouteChanged = true

    /** Handler for background thread work (parallel road probing). */
    @Volatile
    private var backgroundThreadHandler: Handler? = null

    /**
     * Asks the native engine whether the current step should advance, roll back or stay. The
     * inputs are the user's distance to the neighbouring steps' geometry plus the headings and
     * U-turn flags of the previous, current and next steps.
     */
    override fun getStepAdjustmentSuggestion(
        snapResult: DecisionInput?,
        geometry: OffRouteMetrics?,
        profile: RouteProfile?,
        geometryHorizonPoints: Int
    ): StepAdjustmentSuggestion {
        // Fast path taken without the lock. The same check repeats inside the lock so the native
        // path only runs if the bridge is still valid once the lock is held.
        if (!nativeBridge.isValid) {
            return super.getStepAdjustmentSuggestion(snapResult, geometry, profile, geometryHorizonPoints)
        }
        val context = routeContextForStepCalibration
        // Missing context, location, metrics or profile yields MAINTAIN rather than a superclass
        // answer.
        if (context == null || snapResult == null || snapResult.location == null
            || geometry == null || profile == null
        ) {
            return StepAdjustmentSuggestion.MAINTAIN
        }
        synchronized(nativeBridge) {
            if (!nativeBridge.isValid) {
                return super.getStepAdjustmentSuggestion(snapResult, geometry, profile, geometryHorizonPoints)
            }
            // Consumes the one-shot flag. The first native call after a route change or reset
            // reports true, whether that call is decide or this method; later calls report false
            // until the flag is re-armed.
            val routeChanged = pendingRouteChanged
            pendingRouteChanged = false
            nativeBridge.updateRouteContext(lastRouteHint, routeChanged)

            // Pre-compute step properties
            val currentStep = context.currentStep
            val nextStep = context.nextStep
            val prevStep = context.previousStep
            val currentHasGeometry = hasStepGeometry(currentStep)
            val nextHasGeometry = hasStepGeometry(nextStep)
            val prevHasGeometry = hasStepGeometry(prevStep)

            val point = Point.fromLngLat(
                snapResult.location.longitude, snapResult.location.latitude
            )
            // A non-positive horizon falls back to 6 geometry points, so both 0 and -1 become 6.
            val effectiveHorizon = if (geometryHorizonPoints > 0) {
                geometryHorizonPoints
            } else {
                6
            }
            // Negative distances are clamped to 0 for this argument only; the unclamped value is
            // still passed separately as perpendicularDistance.
            val perpDist = geometry.perpendicularDistance.coerceAtLeast(0.0)
            // The distance to the next step is measured only when that step has geometry, and is
            // 0.0 otherwise. A RuntimeException from the measurement abandons the whole suggestion
            // with MAINTAIN, so no partial input reaches the native side.
            val userTrueDist = if (nextHasGeometry) {
                try {
                    MeasurementUtils.userTrueDistanceFromStep(
                        point, nextStep, effectiveHorizon
                    )
                } catch (_: RuntimeException) {
                    return StepAdjustmentSuggestion.MAINTAIN
                }
            } else {
                0.0
            }
            // Same measurement against the previous step, sent as the off-step distance with the
            // same MAINTAIN bail-out on failure.
            val offStepUserTrueDist = if (prevHasGeometry) {
                try {
                    MeasurementUtils.userTrueDistanceFromStep(
                        point, prevStep, effectiveHorizon
                    )
                } catch (_: RuntimeException) {
                    return StepAdjustmentSuggestion.MAINTAIN
                }
            } else {
                0.0
            }
            // Final headings fall back to the initial heading when bearingAfter is missing. A step
            // with only bearingBefore 45 therefore sends 45 for both, and a step with no maneuver
            // sends 0.0 for both.
            val adjustment = nativeBridge.suggestStepAdjustment(
                snapResult.timestamp,
                snapResult.location.latitude,
                snapResult.location.longitude,
                snapResult.speed,
                snapResult.bearing,
                snapResult.accuracy,
                snapResult.bearingAccuracy,
                geometry.perpendicularDistance,
                geometry.segmentIndex,
                geometry.tangentBearingDeg,
                currentHasGeometry,
                nextHasGeometry,
                prevHasGeometry,
                perpDist,
                userTrueDist,
                offStepUserTrueDist,
                getStepInitialHeading(currentStep),
                getStepFinalHeading(currentStep, getStepInitialHeading(currentStep)),
                getStepInitialHeading(nextStep),
                getStepFinalHeading(nextStep, getStepInitialHeading(nextStep)),
                getStepInitialHeading(prevStep),
                getStepFinalHeading(prevStep, getStepInitialHeading(prevStep)),
                isUturn(currentStep),
                isUturn(nextStep),
                isUturn(prevStep),
                geometry.distanceAlongStep,
                30.0,
                2.0,
                false
            )
            // Native action codes map as follows: 1 becomes ADVANCE and 2 becomes ROLLBACK, each
            // carrying the native confidence. Any other code becomes MAINTAIN.
            val action = adjustment.action
            if (action == 1) {
                return StepAdjustmentSuggestion.ADVANCE.also { it.confidence = adjustment.confidence }
            }
            if (action == 2) {
                return StepAdjustmentSuggestion.ROLLBACK.also { it.confidence = adjustment.confidence }
            }
            return StepAdjustmentSuggestion.MAINTAIN
        }
    }

    /**
     * Builds the detector's recent-point trace one fix at a time while holding the detector's
     * lock.
     */
    fun updateParallelRoadSamplesInternal(
        location: Location,
        progress: NavProgress,
        config: NavEngineConfig
    ) {
        synchronized(parallelRoadRerouteDetector) {
            // When either detector toggle is off, the trace is discarded so that stale points are
            // not reused once detection is turned back on.
            if (!config.enableRoadNetworkDetector() ||
                !config.enableSnapToRoadParallelRoadDetection()
            ) {
                parallelRoadRerouteDetector.reset()
                return
            }
            // Fixes with invalid coordinates are dropped without touching the existing trace.
            if (!ParallelRoadDetector.isValidCoordinate(location.latitude, location.longitude)) {
                return
            }
            val currentRoute = progress.route
            // This is an identity check, so a different route object restarts the trace even if
            // its content is equal, and the new route is recorded.
            if (currentRoute !== parallelRoadRerouteDetector.cachedRoute) {
                parallelRoadRerouteDetector.reset()
                parallelRoadRerouteDetector.cachedRoute = currentRoute
            }

            // Accuracy that is NaN, infinite, zero or negative becomes 1.0. Time in milliseconds
            // becomes seconds with negatives clamped to zero, so 1500 ms gives 1.5.
            val point = SnapToRoadTracePoint(
                latitude = location.latitude,
                longitude = location.longitude,
                horizontalAccuracyMeters = location.accuracy
                    .toDouble()
                    .takeIf { it.isFinite() && it > 0.0 }
                    ?: 1.0,
                timestampSeconds = location.time.coerceAtLeast(0L) / 1000.0
            )
            // A fix closer than minimumDistanceBetweenRecordedLocations to the last kept point
            // updates that point's accuracy and time instead of being appended, keeping its
            // position as the anchor, so standing still keeps one fresh point. With a 5 m minimum,
            // a fix 3 m away updates the tail and one 8 m away is added.
            val lastPoint = parallelRoadRerouteDetector.recentPoints.lastOrNull()
            if (lastPoint != null) {
                val results = FloatArray(1)
                Location.distanceBetween(
                    lastPoint.latitude, lastPoint.longitude,
                    location.latitude, location.longitude, results
                )
                if (results[0] < config.minimumDistanceBetweenRecordedLocations()) {
                    parallelRoadRerouteDetector.recentPoints[parallelRoadRerouteDetector.recentPoints.size - 1] =
                        SnapToRoadTracePoint(
                            latitude = lastPoint.latitude,
                            longitude = lastPoint.longitude,
                            horizontalAccuracyMeters = point.horizontalAccuracyMeters,
                            timestampSeconds = point.timestampSeconds
                        )
                } else {
                    parallelRoadRerouteDetector.recentPoints.add(point)
                }
            } else {
                parallelRoadRerouteDetector.recentPoints.add(point)
            }
            // The configured cap is limited to the range 2..100, and the oldest points are removed
            // first. A setting of 500 keeps 100 points; a setting of 1 keeps 2.
            val maximumPathPoints =
                config.snapToRoadMaximumPathPoints().coerceIn(2, 100)
            while (parallelRoadRerouteDetector.recentPoints.size > maximumPathPoints) {
                parallelRoadRerouteDetector.recentPoints.removeAt(0)
            }
        }
    }

    /**
     * Routes to the public variant, which other callers can also use directly.
     */
    override fun updateParallelRoadSamples(
        location: Location,
        progress: NavProgress,
        config: NavEngineConfig
    ) {
        updateParallelRoadSamplesInternal(location, progress, config)
    }

    /**
     * Uses the handler last given to attachBackgroundThreadHandler; until one is attached, the
     * probe is skipped.
     */
    override fun performParallelRoadProbeIfRequested(
        probeRequested: Boolean,
        location: Location,
        progress: NavProgress,
        config: NavEngineConfig
    ) {
        performParallelRoadProbeIfRequested(
            probeRequested,
            location,
            progress,
            config,
            backgroundThreadHandler
        )
    }

    /** Runs the parallel road probe on the given background handler when requested. */
    fun performParallelRoadProbeIfRequested(
        probeRequested: Boolean,
        location: Location,
        progress: NavProgress,
        config: NavEngineConfig,
        backgroundThread: Handler?
    ) {
        // Nothing runs unless a probe was requested, a handler exists and the bridge is valid. The
        // detector receives the handler together with the bridge for its probing work.
        if (!probeRequested || backgroundThread == null || !nativeBridge.isValid) return
        parallelRoadRerouteDetector.processLocation(
            location, progress, config,
            nativeBridge, backgroundThread
        )
    }

    /** Provides the background thread handler for async work. */
    fun attachBackgroundThreadHandler(handler: Handler?) {
        backgroundThreadHandler = handler
    }

    /**
     * Sends the current config, the parallel-road observation and the location sample to the
     * native engine, then builds a DecisionResult from its output.
     */
    override fun decide(
        snapResult: DecisionInput,
        geometry: OffRouteMetrics
    ): DecisionResult {
        if (!nativeBridge.isValid) return super.decide(snapResult, geometry)
        synchronized(nativeBridge) {
            if (!nativeBridge.isValid) return super.decide(snapResult, geometry)

            val routeChanged = pendingRouteChanged
            pendingRouteChanged = false
            nativeBridge.updateRouteContext(lastRouteHint, routeChanged)

            // Push current parallel road config to native engine
            val prConfig = config
            // Config is pushed on every decision, so changes to NavEngineConfig apply from the
            // next call. The enabled flag requires both toggles, matching the gate used when
            // sampling.
            nativeBridge.updateParallelRoadConfig(
                ParallelRoadNativeConfig(
                    prConfig.enableRoadNetworkDetector() && prConfig.enableSnapToRoadParallelRoadDetection(),
                    prConfig.snapToRoadObservationDistanceThreshold(),
                    prConfig.snapToRoadObservationExitDistanceThreshold(),
                    prConfig.snapToRoadObservationHoldSeconds(),
                    prConfig.snapToRoadRequestInterval(),
                    prConfig.snapToRoadRerouteReason(),
                    prConfig.enableSnapToRoadTrendDetector(),
                    prConfig.snapToRoadTrendDistanceFloor(),
                    prConfig.snapToRoadTrendMinDeltaFromBaseline(),
                    prConfig.snapToRoadTrendPlateauStdThreshold(),
                    prConfig.snapToRoadTrendPlateauConfirmSeconds(),
                    prConfig.snapToRoadTrendPlateauConfirmSecondsFast(),
                    prConfig.snapToRoadTrendSuddenSlopeThreshold(),
                    prConfig.snapToRoadTrendTrackerWindowSeconds(),
                    prConfig.snapToRoadTrendShortWindowSeconds(),
                    prConfig.snapToRoadTrendAbsoluteElevatedThreshold()
                )
            )

            // Feed the latest parallel road observation to the native engine
            val prState = parallelRoadRerouteDetector.consumeState()
            // The detector's state is fed before the native decide, so that call sees the latest
            // parallel-road observation.
            nativeBridge.updateParallelRoadObservation(
                prState.active, prState.distanceMeters, prState.durationSeconds
            )

            // routeChanged is false here because any change was already reported through
            // updateRouteContext above.
            val natOut = nativeBridge.decide(
                snapResult.timestamp,
                snapResult.location.latitude,
                snapResult.location.longitude,
                snapResult.speed,
                snapResult.bearing,
                snapResult.accuracy,
                snapResult.bearingAccuracy,
                geometry.perpendicularDistance,
                geometry.segmentIndex,
                geometry.tangentBearingDeg,
                routeChanged = false,
                timingBreakdownEnabled = true
            )

            val puckState = if (natOut.snapped) PuckState.SNAPPED else PuckState.RAW
            // Pairs the input geometry metrics with the window, tolerance, soft-band and fallback
            // values the native engine actually used, plus its moving-away and parallel-road
            // flags.
            val event = OffRouteEvent2(
                perpendicularDistance = geometry.perpendicularDistance,
                segmentIndex = geometry.segmentIndex,
                tangentBearingDeg = geometry.tangentBearingDeg,
                windowUsed = natOut.windowUsed,
                movingAway = natOut.movingAway,
                toleranceUsed = natOut.toleranceUsed,
                softBandLowUsed = natOut.softBandLowUsed,
                softBandMatchSpeedUsed = natOut.softBandMatchSpeedUsed,
                usesStrictOffStreetFallback = natOut.usesStrictOffStreetFallback,
                onAdjacentParallelRoad = natOut.onAdjacentParallelRoad
            )

            return DecisionResult(puckState, event, natOut.offRoute, false, false, false)
        }
    }

    /**
     * Clears native state and the detector trace, then re-arms the route-changed flag so the next
     * native call reports the new route.
     */
    override fun onRouteChanged() {
        super.onRouteChanged()
        nativeBridge.resetEngineStateForReroute()
        parallelRoadRerouteDetector.reset()
        pendingRouteChanged = true
    }

    /** Handles a route change caused by a reroute and starts native reroute recovery. */
    fun onRerouteRouteChanged() {
        // Native reroute recovery begins only after onRouteChanged has reset native and detector
        // state.
        onRouteChanged()
        nativeBridge.beginRerouteRecovery()
    }

    /**
     * A fuller reset than a route change: it also drops the route hint to HINT_NONE, so native
     * updates carry no turn or ramp hint until updateRouteContext runs again.
     */
    override fun resetEngineState() {
        super.resetEngineState()
        nativeBridge.resetEngineState()
        parallelRoadRerouteDetector.reset()
        lastRouteHint = HINT_NONE
        // The next native route context update reports a route change.
        pendingRouteChanged = true
    }

    override fun updateRouteContext(context: RouteStepContext?) {
        super.updateRouteContext(context)
        // Only the hint is stored here; it reaches the native engine at the start of the next
        // decide or step suggestion.
        lastRouteHint = computeRouteHint(context)
    }

    override fun close() {
        // The detector trace is cleared before the native bridge is closed.
        parallelRoadRerouteDetector.reset()
        nativeBridge.close()
    }

    companion object {
        private const val HINT_NONE = 0
        private const val HINT_TURN = 1
        private const val HINT_RAMP = 2

        /**
         * Ramp types are checked first, so an on-ramp whose modifier is uturn still gives
         * HINT_RAMP. Roundabout and rotary types, arrive, or a uturn modifier give HINT_TURN. A
         * missing context, step or maneuver gives HINT_NONE.
         */
        private fun computeRouteHint(context: RouteStepContext?): Int {
            if (context == null) return HINT_NONE
            val current = context.currentStep ?: return HINT_NONE
            if (current.maneuver() == null) return HINT_NONE
            val type = current.maneuver().type()
            val modifier = current.maneuver().modifier()
            if ("on ramp" == type || "off ramp" == type) return HINT_RAMP
            if ("roundabout" == type || "roundabout turn" == type ||
                "exit roundabout" == type || "rotary" == type ||
                "exit rotary" == type || "arrive" == type ||
                "uturn" == modifier
            ) {
                return HINT_TURN
            }
            return HINT_NONE
        }

        private fun hasStepGeometry(step: LegStep?): Boolean =
            step != null && step.geometry() != null

        /**
         * A missing step, maneuver or bearingBefore gives 0.0.
         */
        private fun getStepInitialHeading(step: LegStep?): Double {
            if (step == null || step.maneuver() == null || step.maneuver().bearingBefore() == null) {
                return 0.0
            }
            return step.maneuver().bearingBefore()
        }

        private fun getStepFinalHeading(step: LegStep?, initialHeading: Double): Double {
            if (step == null || step.maneuver() == null || step.maneuver().bearingAfter() == null) {
                return initialHeading
            }
            return step.maneuver().bearingAfter()
        }

        private fun isUturn(step: LegStep?): Boolean =
            step != null && step.maneuver() != null && "uturn" == step.maneuver().modifier()
    }
}
