/*
 * Chooses between a native off-route engine and the Java base engine. While the native bridge is
 * valid, decide and getStepAdjustmentSuggestion lock on the bridge, push the latest route hint and
 * a one-shot route-changed flag, and pass pose and feature values to native code, then map its
 * output back to Java results. Otherwise both fall back to OffRouteDecisionEngine.
 * updateRouteContext derives the hint from the current maneuver, the reset methods clear native
 * and parallel-road state and re-arm the flag, and parallel-road samples collected here are
 * consumed on every decide.
 */
package ai.garvevel.navigation.core.offroute;

import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.navigation.core.navigation.NavEngineConfig;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.utils.MeasurementUtils;

import android.location.Location;
import android.os.Handler;

public class OffRouteDecisionEngineNative extends OffRouteDecisionEngine {
    /**
     * Also serves as the lock for every native call, so decide and step suggestions never run
     * against the bridge at the same time.
     */
    private final NativeOffRouteBridge nativeBridge = new NativeOffRouteBridge();
    private final NavEngineConfig config;
    /**
     * Collects raw-location samples between decisions; each decide takes one observation from it
     * and forwards it to native code.
     */
    private final ParallelRoadRerouteDetector parallelRoadRerouteDetector = new ParallelRoadRerouteDetector();
    /**
     * 0, 1 or 2 from computeRouteHint; it reaches native code only on the next decide or step
     * suggestion.
     */
    private int lastRouteHint = 0;
    /**
     * Starts true so the first native call reports a route change; it is read and cleared under
     * the bridge lock, so exactly one native call sees each change.
     */
    private volatile boolean pendingRouteChanged = true;
    /**
     * Volatile because it is attached from one thread and read by the probe path, which may run on
     * another.
     */
    private volatile Handler backgroundThreadHandler;

    public OffRouteDecisionEngineNative(RegionProfile primary, RegionProfile secondary, NavEngineConfig config) {
        super(primary, secondary);
        this.config = config;
    }

    /**
     * Maps the current step's maneuver to a hint: ramps give 2, roundabouts, rotaries, arrival and
     * U-turns give 1, anything else gives 0. For example, type "off ramp" gives 2, and type "turn"
     * with modifier "uturn" gives 1. A missing context, step or maneuver gives 0.
     */
    private static int computeRouteHint(RouteCtx routeCtx) {
        if (routeCtx == null) {
            return 0;
        }
        LegStep step = routeCtx.getCurrentStep();
        if (step == null || step.maneuver() == null) {
            return 0;
        }
        String type = step.maneuver().type();
        String modifier = step.maneuver().modifier();
        // Ramp types are checked first, so they win even if the modifier is "uturn".
        if ("on ramp".equals(type) || "off ramp".equals(type)) {
            return 2;
        }
        if ("roundabout".equals(type)
                || "roundabout turn".equals(type)
                || "exit roundabout".equals(type)
                || "rotary".equals(type)
                || "exit rotary".equals(type)
                || "arrive".equals(type)
                || "uturn".equals(modifier)) {
            return 1;
        }
        return 0;
    }

    private static boolean hasStepGeometry(LegStep step) {
        return step != null && step.geometry() != null;
    }

    /**
     * Uses bearingBefore as the step's entry heading; a missing step, maneuver or bearing yields
     * 0.0, which native code cannot tell from a real north heading.
     */
    private static double getStepInitialHeading(LegStep step) {
        if (step == null || step.maneuver() == null || step.maneuver().bearingBefore() == null) {
            return 0.0;
        }
        return step.maneuver().bearingBefore();
    }

    /**
     * Callers pass the entry heading as fallback, so a step without bearingAfter reports no
     * heading change across it.
     */
    private static double getStepFinalHeading(LegStep step, double fallback) {
        if (step == null || step.maneuver() == null || step.maneuver().bearingAfter() == null) {
            return fallback;
        }
        return step.maneuver().bearingAfter();
    }

    private static boolean isUturn(LegStep step) {
        if (step == null || step.maneuver() == null) {
            return false;
        }
        return "uturn".equals(step.maneuver().modifier());
    }

    public boolean isNativeEngineActive() {
        return nativeBridge.isValid();
    }

    @Override
    public StepAdjustmentSuggestion getStepAdjustmentSuggestion(Pose pose,
                                                                DecisionFeatures features,
                                                                RegionProfile profile,
                                                                int sampleCount) {
        // Checked once without the lock so that calls skip locking entirely when the native
        // library is unavailable.
        if (!nativeBridge.isValid()) {
            return super.getStepAdjustmentSuggestion(pose, features, profile, sampleCount);
        }
        RouteCtx routeCtx = getRouteContextForStepCalibration();
        // Missing inputs yield MAINTAIN rather than the base engine, so the native path never
        // advances or rolls back a step on partial data.
        if (routeCtx == null || pose == null || pose.coord == null || features == null || profile == null) {
            return StepAdjustmentSuggestion.MAINTAIN;
        }
        synchronized (nativeBridge) {
            // Checked again under the lock because the bridge can stop being valid between the
            // first check and acquiring the lock.
            if (!nativeBridge.isValid()) {
                return super.getStepAdjustmentSuggestion(pose, features, profile, sampleCount);
            }
            // The flag is consumed here even if a distance computation below fails and the method
            // returns early, so that route change is not reported again.
            boolean routeChanged = pendingRouteChanged;
            pendingRouteChanged = false;
            nativeBridge.updateRouteContext(lastRouteHint, routeChanged);

            LegStep currentStep = routeCtx.getCurrentStep();
            LegStep upcomingStep = routeCtx.getUpcomingStep();
            LegStep preStep = routeCtx.getPreStep();

            boolean hasCurrentGeom = hasStepGeometry(currentStep);
            boolean hasUpcomingGeom = hasStepGeometry(upcomingStep);
            boolean hasPreGeom = hasStepGeometry(preStep);

            Point rawPoint = Point.fromLngLat(pose.coord.getLongitude(), pose.coord.getLatitude());
            // A non-positive sampleCount falls back to 6 samples for the true-distance
            // measurement.
            int trueSample = sampleCount > 0 ? sampleCount : 6;
            // The current step's distance comes from the features, clamped at zero, while upcoming
            // and previous distances are measured from the raw position.
            double currentTrueDistance = Math.max(0.0, features.distance);
            double upcomingTrueDistance = 0.0;
            double preTrueDistance = 0.0;

            if (hasUpcomingGeom) {
                try {
                    // Any runtime failure while measuring makes the whole suggestion MAINTAIN
                    // instead of sending a partial distance.
                    upcomingTrueDistance = MeasurementUtils.userTrueDistanceFromStep(rawPoint, upcomingStep, trueSample);
                } catch (RuntimeException ignored) {
                    return StepAdjustmentSuggestion.MAINTAIN;
                }
            }
            if (hasPreGeom) {
                try {
                    preTrueDistance = MeasurementUtils.userTrueDistanceFromStep(rawPoint, preStep, trueSample);
                } catch (RuntimeException ignored) {
                    return StepAdjustmentSuggestion.MAINTAIN;
                }
            }

            NativeStepAdjustmentOutput out = nativeBridge.suggestStepAdjustment(
                    pose.ts,
                    pose.coord.getLatitude(),
                    pose.coord.getLongitude(),
                    pose.speed,
                    pose.heading,
                    pose.cep,
                    pose.dr,
                    features.distance,
                    features.theta,
                    features.sdot,
                    hasCurrentGeom,
                    hasUpcomingGeom,
                    hasPreGeom,
                    currentTrueDistance,
                    upcomingTrueDistance,
                    preTrueDistance,
                    getStepInitialHeading(currentStep),
                    getStepFinalHeading(currentStep, getStepInitialHeading(currentStep)),
                    getStepInitialHeading(upcomingStep),
                    getStepFinalHeading(upcomingStep, getStepInitialHeading(upcomingStep)),
                    getStepInitialHeading(preStep),
                    getStepFinalHeading(preStep, getStepInitialHeading(preStep)),
                    isUturn(currentStep),
                    isUturn(upcomingStep),
                    isUturn(preStep),
                    features.distanceRemaining,
                    profile.cepGate,
                    profile.vGateStart,
                    false
            );

            // Action 1 means advance and 2 means roll back, each carrying the native confidence;
            // any other code keeps the current step.
            if (out.getAction() == 1) {
                return StepAdjustmentSuggestion.advance(out.getConfidence());
            }
            if (out.getAction() == 2) {
                return StepAdjustmentSuggestion.rollback(out.getConfidence());
            }
            return StepAdjustmentSuggestion.MAINTAIN;
        }
    }

    public void updateParallelRoadSamplesInternal(Location rawLocation, NavProgress progress, NavEngineConfig config) {
        parallelRoadRerouteDetector.updateSamples(rawLocation, progress, config);
    }

    @Override
    public void updateParallelRoadSamples(Location rawLocation, NavProgress progress, NavEngineConfig config) {
        updateParallelRoadSamplesInternal(rawLocation, progress, config);
    }

    @Override
    public void performParallelRoadProbeIfRequested(boolean requestProbe, Location rawLocation, NavProgress progress, NavEngineConfig config) {
        performParallelRoadProbeIfRequested(requestProbe, rawLocation, progress, config, backgroundThreadHandler);
    }

    /**
     * Does nothing until a Handler is attached or while the native bridge is invalid; otherwise
     * the detector decides whether to probe and runs it on ownerHandler.
     */
    public void performParallelRoadProbeIfRequested(boolean requestProbe, Location rawLocation, NavProgress progress, NavEngineConfig config, Handler ownerHandler) {
        if (ownerHandler == null || !nativeBridge.isValid()) {
            return;
        }
        parallelRoadRerouteDetector.performProbeIfRequested(
                requestProbe,
                rawLocation,
                progress,
                config,
                nativeBridge,
                ownerHandler
        );
    }

    /**
     * Must be called before the parallel-road probe can run through the overload without a Handler
     * argument.
     */
    public void attachBackgroundThreadHandler(Handler owner) {
        this.backgroundThreadHandler = owner;
    }

    @Override
    public DecisionResult decide(Pose pose, DecisionFeatures features) {
        if (!nativeBridge.isValid()) {
            return super.decide(pose, features);
        }
        synchronized (nativeBridge) {
            if (!nativeBridge.isValid()) {
                return super.decide(pose, features);
            }
            boolean routeChanged = pendingRouteChanged;
            pendingRouteChanged = false;
            nativeBridge.updateRouteContext(lastRouteHint, routeChanged);
            // The parallel-road detector is enabled only when both the road-network detector and
            // snap-to-road parallel detection are on.
            boolean parallelShadowEnabled = config.enableRoadNetworkDetector()
                    && config.enableSnapToRoadParallelRoadDetection();
            // The whole parallel-road configuration is rebuilt from config and pushed on every
            // decision, so config changes take effect at the next decide.
            nativeBridge.updateParallelRoadConfig(new ParallelRoadNativeConfig(
                    parallelShadowEnabled,
                    config.snapToRoadObservationDistanceThreshold(),
                    config.snapToRoadObservationExitDistanceThreshold(),
                    config.snapToRoadObservationHoldSeconds(),
                    config.snapToRoadRequestInterval(),
                    config.snapToRoadRerouteReason(),
                    config.enableSnapToRoadTrendDetector(),
                    config.snapToRoadTrendDistanceFloor(),
                    config.snapToRoadTrendMinDeltaFromBaseline(),
                    config.snapToRoadTrendPlateauStdThreshold(),
                    config.snapToRoadTrendPlateauConfirmSeconds(),
                    config.snapToRoadTrendPlateauConfirmSecondsFast(),
                    config.snapToRoadTrendSuddenSlopeThreshold(),
                    config.snapToRoadTrendTrackerWindowSeconds(),
                    config.snapToRoadTrendShortWindowSeconds(),
                    config.snapToRoadTrendAbsoluteElevatedThreshold()
            ));
            // Takes the latest observation from the detector; reporting its ready, same-route and
            // in-flight flags lets native code combine the probe result with this decision.
            ParallelRoadRerouteDetector.Observation parallelObservation =
                    parallelRoadRerouteDetector.consumeObservationForNative();
            nativeBridge.updateParallelRoadObservation(
                    parallelObservation.getResultReady(),
                    parallelObservation.getSameRoute(),
                    parallelObservation.getRequestInFlight()
            );
            NativeDecisionOutput nativeOut = nativeBridge.decide(
                    pose.ts,
                    pose.coord.getLatitude(),
                    pose.coord.getLongitude(),
                    pose.speed,
                    pose.heading,
                    pose.cep,
                    pose.dr,
                    features.distance,
                    features.theta,
                    features.sdot,
                    features.parallel,
                    features.zOK
            );
            // Native output picks the puck state: snapped when native code says so, raw otherwise.
            PuckState state = nativeOut.getSnapped() ? PuckState.SNAPPED : PuckState.RAW;
            // The debug record mixes the Java feature values with native flags and reasons, so
            // logged values show exactly what native code received and returned.
            DebugOut out = new DebugOut(
                    features.distance,
                    features.theta,
                    features.sdot,
                    nativeOut.getReason(),
                    nativeOut.getOffroute(),
                    nativeOut.getWrongWay(),
                    nativeOut.getJunction90(),
                    features.parallel,
                    features.zOK,
                    nativeOut.getReroute(),
                    nativeOut.getRequestParallelCheck(),
                    nativeOut.getRerouteReason()
            );
            // The dead-reckoning hold comes straight from native code.
            return new DecisionResult(state, out, nativeOut.getDrHold());
        }
    }

    @Override
    public void onRouteChanged() {
        // Unlike resetEngineState this keeps lastRouteHint, since updateRouteContext recomputes it
        // for the new route.
        super.onRouteChanged();
        nativeBridge.resetEngineStateForReroute();
        parallelRoadRerouteDetector.reset();
        pendingRouteChanged = true;
    }

    /** Handles a route change caused by a reroute and starts native reroute recovery. */
    public void onRerouteRouteChanged() {
        // Native reroute recovery begins only after onRouteChanged has reset native and detector
        // state.
        onRouteChanged();
        nativeBridge.beginRerouteRecovery();
    }

    @Override
    public void resetEngineState() {
        super.resetEngineState();
        nativeBridge.resetEngineState();
        parallelRoadRerouteDetector.reset();
        // Clearing the hint means native code sees 0 until the next updateRouteContext.
        lastRouteHint = 0;
        pendingRouteChanged = true;
    }

    @Override
    public void updateRouteContext(RouteCtx ctx) {
        super.updateRouteContext(ctx);
        // The base class records the context first; the hint is then cached for the next native
        // call.
        lastRouteHint = computeRouteHint(ctx);
    }

    @Override
    public void close() {
        // The detector is reset before the bridge is closed, so no stale observation is left for
        // later calls.
        parallelRoadRerouteDetector.reset();
        nativeBridge.close();
    }
}
