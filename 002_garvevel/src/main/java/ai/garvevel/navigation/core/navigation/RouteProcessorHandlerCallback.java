/*
 * Processes each location update posted to a background Handler. It advances route progress
 * through its own NBNavigator, snaps the location, decides whether the user is off route, and
 * collects triggered milestones. A location whose provider is "sim-offroute" skips snapping and
 * the decision engine and is always shown raw. The result is posted to responseHandler, where the
 * puck location is chosen and the listener is called. Between messages it keeps the navigator, the
 * last shown snap, the route context given to the off-route engine, and the last mock sample.
 */
package ai.garvevel.navigation.core.navigation;

import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.maps.geometry.LatLng;
import ai.garvevel.navigation.core.location.reckoning.IDeadReckoningLocationEngine;
import ai.garvevel.navigation.core.milestone.Milestone;
import ai.garvevel.navigation.core.navigator.NBNavigator;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.StepProgress;
import ai.garvevel.navigation.core.offroute.DebugOut;
import ai.garvevel.navigation.core.offroute.DecisionFeatures;
import ai.garvevel.navigation.core.offroute.DecisionResult;
import ai.garvevel.navigation.core.offroute.OffRoute;
import ai.garvevel.navigation.core.offroute.OffRouteDecisionEngine;
import ai.garvevel.navigation.core.offroute.Pose;
import ai.garvevel.navigation.core.offroute.PuckState;
import ai.garvevel.navigation.core.offroute.RouteCtx;
import ai.garvevel.navigation.core.snap.SnapLocationInfo;
import ai.garvevel.navigation.core.utils.MeasurementUtils;

import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.Objects;

class RouteProcessorHandlerCallback implements Handler.Callback {

    private static final double MIN_USABLE_SPEED_MPS = 0.1d;
    private static final double MIN_MOCK_MOVEMENT_METERS = 1.5d;
    private static final double MIN_MOCK_SAMPLE_SECONDS = 0.3d;
    private static final double MAX_MOCK_SAMPLE_SECONDS = 10.0d;
    private static final double MAX_MOCK_FALLBACK_SPEED_MPS = 50.0d;
    private final RouteProcessorBackgroundThread.Listener listener;
    private final boolean isEnhancedReroute;
    private final IDeadReckoningLocationEngine deadReckoningLocationEngine;
    private final NBNavigator navigator;

    private final Handler responseHandler;
    /**
     * Last location shown as the snapped puck, with the step it lay on and the distance then left
     * on that step; cleared when a new route arrives.
     */
    private SnapLocationInfo lastSnapInfo;

    /**
     * Route context last given to the off-route engine; rebuilt only when the current step's
     * geometry object changes.
     */
    RouteCtx routeCtx;

    /**
     * Previous mock location and the wall-clock time it was taken, used to estimate speed; both
     * are cleared when a non-mock location arrives.
     */
    private Location lastMockLocationForSpeedFallback;
    private long lastMockLocationSampleTimeMs;

    RouteProcessorHandlerCallback(
        IDeadReckoningLocationEngine deadReckoningLocationEngine,
        Handler responseHandler,
        RouteProcessorBackgroundThread.Listener listener,
        boolean isEnhancedReroute
    ) {
        this.deadReckoningLocationEngine = deadReckoningLocationEngine;
        // Each callback owns its own navigator, whose previous and current progress feed the
        // milestone checks.
        navigator = new NBNavigator();
        this.responseHandler = responseHandler;

        this.listener = listener;
        this.isEnhancedReroute = isEnhancedReroute;
        
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.obj must be a NavigationLocationUpdate, or the cast throws; returning true marks
        // every message as handled.
        NavigationLocationUpdate locationUpdate = (NavigationLocationUpdate) msg.obj;
        handleRequest(locationUpdate);
        return true;
    }

    private void handleRequest(NavigationLocationUpdate locationUpdate) {
        GarvevelNav model = locationUpdate.garvevelNav();
        Location location = locationUpdate.location();
        NavProgress curr = navigator.update(model, location);
        curr.currentPointIsMovingAway = false;
        if (curr.isNewRoute) {
            responseHandler.post(() -> lastSnapInfo = null); // reset lastSnapInfo if new route found
        }

        // Injected simulation points skip snapping, sensor fusion and the decision engine, and
        // return early.
        if (isSimOffRouteInjectedLocation(location)) {
            handleSimOffRouteInjectedLocation(model, location, curr);
            return;
        }

        Location snappedLocation = findSnappedLocation(model, location, curr);
        
        // The fusion engine gets the raw location and road data (distance left, snapped bearing,
        // leg index) only when sensor location or stopping detection is enabled.
        if(null !=model.navEngineConfig() && (model.navEngineConfig().useSensorLocation() || model.navEngineConfig().enableStoppingDetection())){
            if(null != model.getFusionLocationEngine()){
                model.getFusionLocationEngine().updateLocation(location);
                model.getFusionLocationEngine().updateRoadData(curr.distanceRemaining, snappedLocation.getBearing(), curr.currentLegIndex);
            }
        }
        
        DecisionResult decisionResult = determineUserOffRoute(locationUpdate, model, curr, snappedLocation);
        if (deadReckoningLocationEngine != null) {
            snappedLocation = deadReckoningLocationEngine.getLocation(curr, snappedLocation);
            // Progress is recomputed from the dead-reckoned location only when the puck stays
            // snapped; any other state keeps the progress computed from the raw location.
            if (decisionResult.state == PuckState.SNAPPED) {
                curr = navigator.update(model, snappedLocation);
            }
        }
        List<Milestone> milestones = findTriggeredMilestones(model, curr);
        // The same progress is passed both as the reported progress and as the one used to pick
        // the puck location.
        sendUpdate(decisionResult, milestones, location, snappedLocation, curr, curr);
    }

    private void sendUpdate(DecisionResult decisionResult, List<Milestone> milestones,
        Location locationBeforeSnapping, Location snappedLocation, NavProgress curr,
        NavProgress snapProgressInfo) {
        // Puck choice and listener calls run on the response handler's thread, after handleRequest
        // has returned.
        responseHandler.post(() -> {
            Location puckLocation = locationBeforeSnapping;
            // A RAW decision shows the unsnapped location; every other state goes through the
            // step-based check against moving backward.
            if (decisionResult.state != PuckState.RAW) {
                puckLocation = findSnapLocationNearestUpcomingStep(
                    snapProgressInfo, snappedLocation);
            }

            curr.setPuckState(decisionResult.state);
            
            sendUpdateToListener(decisionResult, milestones, puckLocation,
                curr);
        });
    }

    private Location findSnapLocationNearestUpcomingStep(NavProgress snapProgressInfo,
        Location snappedLocation) {
        double remainingStepDistance = snapProgressInfo.currentLegProgress.currentStepProgress.distanceRemaining;
        if (lastSnapInfo == null) {
            lastSnapInfo = new SnapLocationInfo(snappedLocation, remainingStepDistance,
                snapProgressInfo.currentStepIndex, snapProgressInfo.currentLegIndex);
        } else {
            // If the distance left on the same leg and step grew since the last shown snap, the
            // puck would step backward, so the stored location is returned and kept; e.g. 120 m
            // stored and 130 m now returns the earlier point, while 110 m replaces it.
            if (lastSnapInfo.getRemindingDistanceFromStep() < remainingStepDistance
                && lastSnapInfo.isSameStep(snapProgressInfo.currentLegIndex,
                snapProgressInfo.currentStepIndex)) {
                return lastSnapInfo.getLocation();
            } else {
                lastSnapInfo = new SnapLocationInfo(snappedLocation, remainingStepDistance,
                    snapProgressInfo.currentStepIndex,
                    snapProgressInfo.currentLegIndex);
            }
        }
        return snappedLocation;
    }

    private List<Milestone> findTriggeredMilestones(GarvevelNav model, NavProgress curr) {
        List<Milestone> milestones = NavigationHelper.checkMilestones(this.navigator.getPrev(),
            curr, model);
        return milestones;
    }

    private Location findSnappedLocation(GarvevelNav garvevelNav, Location location,
        NavProgress navProgress) {
        return NavigationHelper.buildSnappedLocation(garvevelNav, garvevelNav.navEngineConfig().snapToRoute(),
            location, navProgress);
    }

    private boolean needUseRawLocation(Location rawLocation, Location snappedLocation,
        boolean isOffRoute, NavProgress navProgress, GarvevelNav navigation) {
        return (isEnhancedReroute && (isOffRoute || navProgress.currentPointIsMovingAway)) || (
            isEnhancedReroute && NavigationHelper.needUseRawLocation(navigation, navProgress,
                rawLocation, snappedLocation));
    }

    private DecisionResult determineUserOffRoute(NavigationLocationUpdate locationUpdate,
                                                 GarvevelNav model, NavProgress progressInfo, Location snapLocation) {
        DecisionResult state;
        
        // While a reroute is being fetched the puck is raw, with detection disabled it is snapped,
        // and otherwise the engine decides; the first two carry an empty debug record.
        if (model.getRerouteFetcher().isRerouting()) {
            // While fetching new directions, use the raw puck location
            state = new DecisionResult(PuckState.RAW, DebugOut.EMPTY, false);
        } else if (!locationUpdate.garvevelNav().navEngineConfig().enableOffRouteDetection()) {
            state = new DecisionResult(PuckState.SNAPPED, DebugOut.EMPTY, false);
        } else {
            Location location = locationUpdate.location();
            double snappedBearing = locationUpdate.garvevelNav().getSnapEngine().getDistanceAlong(progressInfo);
            OffRoute offRouteEngine = locationUpdate.garvevelNav().getOffRouteEngine();
            // Mock locations with no usable reported speed get a speed estimated from their
            // movement.
            double effectiveSpeed = resolveSpeedForOffRoute(location);
            double angleDifference = MeasurementUtils.angleDifference(snappedBearing, location.getBearing());
            double trueDisToRoute = NavigationHelper.trueDistanceFromProgress(progressInfo, location);
            // Speed projected onto the snapped route bearing: 10 m/s at a 60° difference gives 5
            // m/s, and a 120° difference gives -5 m/s.
            double alongTrackSpeed = effectiveSpeed * Math.cos(Math.toRadians(angleDifference));
            LatLng snappedPoint = new LatLng(snapLocation.getLatitude(), snapLocation.getLongitude());

            double remainingDistanceOnStep = progressInfo.currentLegProgress.currentStepProgress.distanceRemaining;
            DecisionFeatures decisionFeatures = new DecisionFeatures(trueDisToRoute, angleDifference, alongTrackSpeed, snappedPoint, progressInfo.currentStepIndex, false, true, remainingDistanceOnStep);
            LatLng rawPoint = new LatLng(location.getLatitude(), location.getLongitude());
            // A location counts as dead-reckoned only when its provider equals this converter's
            // class name.
            boolean isDeadReckoned = Objects.equals(location.getProvider(), "ai.garvevel.navigation.core.location.reckoning.GarveVelDeadReckoningRouteConverter");
            // The pose timestamp is wall-clock time in seconds, not the location's own fix time.
            Pose pose = new Pose(System.currentTimeMillis() / 1000d, rawPoint, effectiveSpeed, location.getBearing(), location.getAccuracy(), isDeadReckoned);
            
            // The engine may suggest moving the navigator's step index forward or back before the
            // decision is made.
            OffRouteDecisionEngine.StepAdjustmentSuggestion stepAdjust = offRouteEngine.getStepAdjustmentSuggestion(pose, decisionFeatures, offRouteEngine.getCurrentProfile(), progressInfo.route.precision());
            applyStepAdjustment(stepAdjust);

            navigator.checkIndexAfterOffRouteDetection(model, locationUpdate.location());
            LegStep currentStep = progressInfo.currentLegProgress.currentStepProgress.currentStep;
        
            // Rebuild the route context when the current step changes
            if(routeCtx == null || Objects.requireNonNull(routeCtx.getCurrentStep()).geometry() != currentStep.geometry()){
                StepProgress stepProgress = progressInfo.currentLegProgress.currentStepProgress;
                LegStep prevRouteStep = stepProgress.previousStep;
                LegStep upComingStep = stepProgress.upComingStep;
                routeCtx = new RouteCtx(prevRouteStep, currentStep, upComingStep);
                offRouteEngine.updateRouteContext(routeCtx);
            }

            if(progressInfo.isNewRoute){
                if(offRouteEngine instanceof OffRouteDecisionEngine){
                    ((OffRouteDecisionEngine) offRouteEngine).onRouteChanged();
                }
            }
            state = offRouteEngine.decide(pose, decisionFeatures);

        }
        return state;
    }

    private void applyStepAdjustment(OffRouteDecisionEngine.StepAdjustmentSuggestion stepAdjustmentSuggestion) {
        // A suggestion acts only when its confidence is strictly above 0.7; at exactly 0.7 the
        // index stays put.
        if(stepAdjustmentSuggestion == OffRouteDecisionEngine.StepAdjustmentSuggestion.ADVANCE && stepAdjustmentSuggestion.confidence > 0.7){
            navigator.onShouldIncreaseIndex();
        }else if(stepAdjustmentSuggestion == OffRouteDecisionEngine.StepAdjustmentSuggestion.ROLLBACK && stepAdjustmentSuggestion.confidence > 0.7){
            navigator.onShouldDecreaseIndex();
        }
    }

    private void sendUpdateToListener(DecisionResult decisionResult, List<Milestone> milestones,
        Location locationBeforeSnapping, NavProgress curr) {
        // Calls go in order: progress, milestones, off-route state from the debug record, then
        // whether alternatives should be hidden; each gets the chosen puck location.
        listener.onNewRouteProgress(locationBeforeSnapping, curr);
        listener.onMilestoneTrigger(milestones, curr);

        DebugOut debug = decisionResult.debug;
        listener.onUserOffRoute(locationBeforeSnapping, debug.offroute, debug.reroute, debug.reason);
        listener.shouldHideAlternativeRoutes(locationBeforeSnapping, curr, decisionResult.debug.offroute);

    }

    private void sendOffRouteLocationToListener(Location lastMatchPuckLocation) {
        listener.onOffRouteLocationUpdate(lastMatchPuckLocation);
    }

    private double resolveSpeedForOffRoute(Location location) {
        if (location == null) {
            return 0d;
        }

        double reportedSpeed = sanitizeSpeed(location.getSpeed());
        // Real locations use their sanitized reported speed and clear the mock sample, so a later
        // mock run starts without a stale reference.
        if (!isMockLocation(location)) {
            resetMockSpeedFallbackState();
            return reportedSpeed;
        }

        long nowMs = System.currentTimeMillis();
        double estimatedSpeed = estimateMockSpeedFromTrack(location, nowMs);
        // The current mock location is copied and stored on every call, even when no estimate was
        // possible, so each estimate spans only consecutive mock samples.
        lastMockLocationForSpeedFallback = new Location(location);
        lastMockLocationSampleTimeMs = nowMs;

        // A reported mock speed of at least 0.1 m/s wins; below that the estimate is used if
        // positive, otherwise the sanitized reported value, which may be 0.
        if (reportedSpeed >= MIN_USABLE_SPEED_MPS) {
            return reportedSpeed;
        }
        return estimatedSpeed > 0d ? estimatedSpeed : reportedSpeed;
    }

    private double estimateMockSpeedFromTrack(Location currentLocation, long nowMs) {
        if (lastMockLocationForSpeedFallback == null || lastMockLocationSampleTimeMs <= 0L) {
            return 0d;
        }

        // Example: 2 s since the last sample and 20 m moved gives 10 m/s; 0.5 s and 30 m gives 60
        // m/s, capped at 50.
        double deltaSeconds = (nowMs - lastMockLocationSampleTimeMs) / 1000d;
        // Gaps under 0.3 s or over 10 s, or movement under 1.5 m, yield 0, so the caller falls
        // back to the reported speed.
        if (deltaSeconds < MIN_MOCK_SAMPLE_SECONDS || deltaSeconds > MAX_MOCK_SAMPLE_SECONDS) {
            return 0d;
        }

        double movementMeters = lastMockLocationForSpeedFallback.distanceTo(currentLocation);
        if (movementMeters < MIN_MOCK_MOVEMENT_METERS) {
            return 0d;
        }

        return Math.min(movementMeters / deltaSeconds, MAX_MOCK_FALLBACK_SPEED_MPS);
    }

    private void resetMockSpeedFallbackState() {
        lastMockLocationForSpeedFallback = null;
        lastMockLocationSampleTimeMs = 0L;
    }

    private double sanitizeSpeed(float speed) {
        if (Float.isNaN(speed) || Float.isInfinite(speed) || speed < 0f) {
            return 0d;
        }
        return speed;
    }

    private boolean isMockLocation(Location location) {
        if (location == null) {
            return false;
        }

        // isMock is used from Android S and isFromMockProvider from JELLY_BEAN_MR2; older
        // platforms never report a mock location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return location.isMock();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return location.isFromMockProvider();
        }
        return false;
    }

    private boolean isSimOffRouteInjectedLocation(Location location) {
        return location != null && "sim-offroute".equals(location.getProvider());
    }

    private void handleSimOffRouteInjectedLocation(GarvevelNav model, Location location,
        NavProgress navProgress) {
        double distanceToRoute = NavigationHelper.trueDistanceFromProgress(navProgress, location);
        // Off route when the true distance reaches the configured maximum: with a maximum of 50 m,
        // distances of 50 m and 80 m are off route and 49 m is not.
        boolean isOffRoute = distanceToRoute
            >= model.navEngineConfig().maximumDistanceOffRoute();

        DebugOut debugOut = new DebugOut(distanceToRoute, 0d, location.getSpeed(),
            "sim_offroute_inject", isOffRoute, false, false, false, true, isOffRoute);
        // The decision is always RAW, and the injected location serves as both raw and snapped, so
        // the puck shows it unchanged.
        DecisionResult decisionResult = new DecisionResult(PuckState.RAW, debugOut, false);
        List<Milestone> milestones = findTriggeredMilestones(model, navProgress);
        sendUpdate(decisionResult, milestones, location, location, navProgress, navProgress);
    }

    public NBNavigator getNavigator() {
        return navigator;
    }
}
