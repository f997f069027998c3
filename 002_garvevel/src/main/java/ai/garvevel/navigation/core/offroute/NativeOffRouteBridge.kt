/*
 * Wraps a native off-route decision engine behind one opaque handle, which is created when an
 * instance is constructed and freed by close. Callers push route context, parallel-road
 * configuration and observations, then call decide or suggestStepAdjustment for each position
 * sample. Each call passes the handle and scalar inputs to a JNI function, then unpacks the result
 * from a returned string and a reused primitive buffer. Because every public method locks the
 * instance, only one caller at a time fills and reads those shared buffers. The reset methods
 * clear engine state without freeing the handle.
 */
package ai.garvevel.navigation.core.offroute

import java.io.Closeable

/**
 * JNI bridge to the native offroute_jni library.
 *
 * Thread safety:
 * - All public entry points are [Synchronized] on the instance
 *
 * Lifecycle:
 * - Must be closed when no longer needed to free native memory
 * - isValid() returns false after close() or if native init failed
 * - All methods do nothing or return a default result when handle is 0
 */
internal class NativeOffRouteBridge : Closeable {

    companion object {
        const val TAG = "OffRouteDetector"
        /**
         * Integer codes that share the routeHint Int type; updateRouteContext forwards its
         * routeHint value to the native side unchanged.
         */
        const val ROUTE_HINT_UNCERTAIN = 0
        const val ROUTE_HINT_CITY = 1
        const val ROUTE_HINT_HIGHWAY = 2
        private val libraryLoaded: Boolean
        private val libraryLoadError: Throwable?

        init {
            // Load native library at class init time.
            var error: Throwable? = null
            // Catching Throwable, which includes UnsatisfiedLinkError, stops a missing library
            // from failing class initialization; the error is kept so that nativeLibraryLoadError
            // can report it.
            libraryLoaded = try {
                System.loadLibrary("offroute_jni")
                true
            } catch (t: Throwable) {
                error = t
                false
            }
            libraryLoadError = error
        }

        @JvmStatic
        fun isNativeLibraryAvailable(): Boolean = libraryLoaded
        @JvmStatic
        fun nativeLibraryLoadError(): Throwable? = libraryLoadError
    }

    /**
     * If the library is absent or nativeInit throws, the instance is still constructed, but with
     * handle 0. Every entry point then takes its early-return path.
     */
    @Volatile
    private var handle: Long = if (libraryLoaded) {
        try {
            nativeInit()
        } catch (_: Throwable) {
            0L
        }
    } else {
        0L
    }

    /**
     * True only while a live handle exists, so it turns false once close runs or when construction
     * produced 0.
     */
    val isValid: Boolean
        @Synchronized get() = handle != 0L

    @Synchronized
    fun updateRouteContext(routeHint: Int, routeChanged: Boolean) {
        if (handle == 0L) return
        nativeUpdateRouteContext(handle, routeHint, routeChanged)
    }

    @Synchronized
    fun beginRerouteRecovery() {
        if (handle == 0L) return
        nativeBeginRerouteRecovery(handle)
    }

    @Synchronized
    fun updateParallelRoadConfig(config: ParallelRoadNativeConfig) {
        if (handle == 0L) return
        // Config fields are passed by position, so their order must match the
        // nativeUpdateParallelRoadConfig declaration exactly.
        nativeUpdateParallelRoadConfig(
            handle,
            config.enabled,
            config.observationDistanceThreshold,
            config.observationExitDistanceThreshold,
            config.observationHoldSeconds,
            config.requestIntervalSeconds,
            config.rerouteReason,
            config.useDistanceTrendDetector,
            config.distanceFloor,
            config.minDeltaFromBaseline,
            config.plateauStdThreshold,
            config.plateauConfirmSeconds,
            config.plateauConfirmSecondsFast,
            config.suddenSlopeThresholdMps,
            config.trackerWindowSeconds,
            config.shortWindowSeconds,
            config.absoluteElevatedThreshold
        )
    }

    @Synchronized
    fun updateParallelRoadObservation(
        resultReady: Boolean,
        sameRoute: Boolean,
        requestInFlight: Boolean
    ) {
        if (handle == 0L) return
        nativeUpdateParallelRoadObservation(handle, resultReady, sameRoute, requestInFlight)
    }

    @Synchronized
    fun decide(
        timestamp: Double,
        latitude: Double,
        longitude: Double,
        speed: Double,
        heading: Double,
        cep: Double,
        dr: Boolean,
        distance: Double,
        theta: Double,
        sdot: Double,
        parallel: Boolean,
        zOk: Boolean
    ): NativeDecisionOutput {
        // Returns before the JNI call, so decisionFlags keeps whatever the previous successful
        // call left in it.
        if (handle == 0L) return NativeDecisionOutput.EMPTY

        val reason = nativeDecide(
            handle,
            timestamp,
            latitude,
            longitude,
            speed,
            heading,
            cep,
            dr,
            distance,
            theta,
            sdot,
            parallel,
            zOk,
            decisionFlags
        )
        // The native result packs the decision reason and the reroute reason,
        // separated by the ASCII Unit Separator.
        val sep = reason.indexOf('\u001F')
        val decisionReason = if (sep >= 0) reason.substring(0, sep) else reason
        val rerouteReason = if (sep >= 0) reason.substring(sep + 1) else ""
        // Each of the seven slots counts as true when nonzero, and the slot order must match the
        // order in which the native side fills outFlags.
        return NativeDecisionOutput(
            snapped = decisionFlags[0] != 0,
            drHold = decisionFlags[1] != 0,
            offroute = decisionFlags[2] != 0,
            wrongWay = decisionFlags[3] != 0,
            junction90 = decisionFlags[4] != 0,
            reroute = decisionFlags[5] != 0,
            requestParallelCheck = decisionFlags[6] != 0,
            reason = decisionReason,
            rerouteReason = rerouteReason
        )
    }

    @Suppress("SameParameterValue")
    @Synchronized
    fun suggestStepAdjustment(
        timestamp: Double,
        latitude: Double,
        longitude: Double,
        speed: Double,
        heading: Double,
        cep: Double,
        dr: Boolean,
        distance: Double,
        theta: Double,
        sdot: Double,
        hasCurrentStep: Boolean,
        hasUpcomingStep: Boolean,
        hasPreviousStep: Boolean,
        distToCurrentStep: Double,
        distToUpcomingStep: Double,
        distToPreviousStep: Double,
        currentInitialHeading: Double,
        currentFinalHeading: Double,
        upcomingInitialHeading: Double,
        upcomingFinalHeading: Double,
        previousInitialHeading: Double,
        previousFinalHeading: Double,
        currentIsUturn: Boolean,
        upcomingIsUturn: Boolean,
        previousIsUturn: Boolean,
        distanceRemainingToManeuver: Double,
        cepGate: Double,
        vGateStart: Double,
        isInitialCalibration: Boolean
    ): NativeStepAdjustmentOutput {
        // The early return leaves stepAdjustmentBuffer untouched and hands back the EMPTY
        // constant.
        if (handle == 0L) return NativeStepAdjustmentOutput.EMPTY

        val stepAdjustJson = nativeSuggestStepAdjustment(
            handle,
            timestamp,
            latitude,
            longitude,
            speed,
            heading,
            cep,
            dr,
            distance,
            theta,
            sdot,
            hasCurrentStep,
            hasUpcomingStep,
            hasPreviousStep,
            distToCurrentStep,
            distToUpcomingStep,
            distToPreviousStep,
            currentInitialHeading,
            currentFinalHeading,
            upcomingInitialHeading,
            upcomingFinalHeading,
            previousInitialHeading,
            previousFinalHeading,
            currentIsUturn,
            upcomingIsUturn,
            previousIsUturn,
            distanceRemainingToManeuver,
            cepGate,
            vGateStart,
            isInitialCalibration,
            stepAdjustmentBuffer
        )
        // Slot 0 carries the action code as a Double, and toInt truncates toward zero, so 1.9
        // becomes 1 and NaN becomes 0. Slot 1, the confidence, is passed through unchanged.
        return NativeStepAdjustmentOutput(
            action = stepAdjustmentBuffer[0].toInt(),
            confidence = stepAdjustmentBuffer[1],
            reason = stepAdjustJson
        )
    }

    @Synchronized
    fun evaluateParallelRoadMatch(
        snappedPath: String,
        routePath: String,
        nearLatitude: Double,
        nearLongitude: Double,
        segmentTotalLength: Double,
        mismatchThreshold: Double,
        minComparableLength: Double
    ): NativeParallelRoadMatchResult {
        // Empty path strings short-circuit here, together with a dead handle, so the native
        // matcher is never called for them.
        if (handle == 0L || snappedPath.isEmpty() || routePath.isEmpty()) {
            return NativeParallelRoadMatchResult.INVALID
        }
        val usable = nativeEvaluateParallelRoadMatch(
            handle,
            snappedPath,
            routePath,
            nearLatitude,
            nearLongitude,
            segmentTotalLength,
            mismatchThreshold,
            minComparableLength,
            matchResultBuffer
        )
        // All three buffer slots are read whether or not usable is true. sameRoute is true for
        // any nonzero value in slot 0.
        return NativeParallelRoadMatchResult(
            valid = usable,
            sameRoute = matchResultBuffer[0] != 0.0,
            meanDistanceM = matchResultBuffer[1],
            p90DistanceM = matchResultBuffer[2]
        )
    }

    @Synchronized
    fun resetEngineState() {
        if (handle == 0L) return
        nativeResetEngineState(handle)
    }

    @Synchronized
    fun resetEngineStateForReroute() {
        if (handle == 0L) return
        nativeResetEngineStateForReroute(handle)
    }

    @Synchronized
    override fun close() {
        // The handle is cleared before nativeDestroy, so a second close sees 0 and does nothing.
        // If nativeDestroy throws, later calls still take the handle-0 path instead of reusing the
        // destroyed handle.
        val h = handle
        if (h != 0L) {
            handle = 0L
            nativeDestroy(h)
        }
    }

    // Per-call output buffers, reused across calls; every entry point holds the
    // instance monitor while filling and reading them.
    private val decisionFlags = IntArray(7)

    /**
     * Slots are read as same-route flag, mean distance and 90th-percentile distance, in that
     * order.
     */
    private val matchResultBuffer = DoubleArray(3)

    /**
     * Slots are read as the action code and the confidence.
     */
    private val stepAdjustmentBuffer = DoubleArray(2)

    /**
     * JNI resolves these external functions by package, class and method name, so renaming or
     * moving them breaks the link to offroute_jni.
     */
    private external fun nativeInit(): Long

    private external fun nativeDestroy(handle: Long)

    private external fun nativeUpdateRouteContext(handle: Long, routeHint: Int, routeChanged: Boolean)

    private external fun nativeBeginRerouteRecovery(handle: Long)

    private external fun nativeUpdateParallelRoadConfig(
        handle: Long,
        enabled: Boolean,
        observationDistanceThreshold: Double,
        observationExitDistanceThreshold: Double,
        observationHoldSeconds: Double,
        requestIntervalSeconds: Double,
        rerouteReason: String,
        useDistanceTrendDetector: Boolean,
        distanceFloor: Double,
        minDeltaFromBaseline: Double,
        plateauStdThreshold: Double,
        plateauConfirmSeconds: Double,
        plateauConfirmSecondsFast: Double,
        suddenSlopeThresholdMps: Double,
        trackerWindowSeconds: Double,
        shortWindowSeconds: Double,
        absoluteElevatedThreshold: Double
    )

    private external fun nativeUpdateParallelRoadObservation(
        handle: Long,
        resultReady: Boolean,
        sameRoute: Boolean,
        requestInFlight: Boolean
    )

    /**
     * After this call returns, decide reads outFlags indices 0 to 6, so the array passed in must
     * hold at least seven entries.
     */
    private external fun nativeDecide(
        handle: Long,
        timestamp: Double,
        latitude: Double,
        longitude: Double,
        speed: Double,
        heading: Double,
        cep: Double,
        dr: Boolean,
        distance: Double,
        theta: Double,
        sdot: Double,
        parallel: Boolean,
        zOk: Boolean,
        outFlags: IntArray
    ): String

    /**
     * Arguments are positional, so the Kotlin caller must keep the same order as this declaration;
     * the native side writes outResult slots 0 and 1.
     */
    private external fun nativeSuggestStepAdjustment(
        handle: Long,
        timestamp: Double,
        latitude: Double,
        longitude: Double,
        speed: Double,
        heading: Double,
        cep: Double,
        dr: Boolean,
        distance: Double,
        theta: Double,
        sdot: Double,
        hasCurrentStep: Boolean,
        hasUpcomingStep: Boolean,
        hasPreviousStep: Boolean,
        distToCurrentStep: Double,
        distToUpcomingStep: Double,
        distToPreviousStep: Double,
        currentInitialHeading: Double,
        currentFinalHeading: Double,
        upcomingInitialHeading: Double,
        upcomingFinalHeading: Double,
        previousInitialHeading: Double,
        previousFinalHeading: Double,
        currentIsUturn: Boolean,
        upcomingIsUturn: Boolean,
        previousIsUturn: Boolean,
        distanceRemainingToManeuver: Double,
        cepGate: Double,
        vGateStart: Double,
        isInitialCalibration: Boolean,
        outResult: DoubleArray
    ): String

    /**
     * The Boolean return becomes NativeParallelRoadMatchResult.valid, and outResult slots 0 to 2
     * hold the match details.
     */
    private external fun nativeEvaluateParallelRoadMatch(
        handle: Long,
        snappedPath: String,
        routePath: String,
        nearLatitude: Double,
        nearLongitude: Double,
        segmentTotalLength: Double,
        mismatchThreshold: Double,
        minComparableLength: Double,
        outResult: DoubleArray
    ): Boolean

    /**
     * Both reset functions take the live handle and are only reached when it is nonzero.
     */
    private external fun nativeResetEngineState(handle: Long)

    private external fun nativeResetEngineStateForReroute(handle: Long)
}
