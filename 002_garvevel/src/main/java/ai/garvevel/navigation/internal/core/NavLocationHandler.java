/*
 * Processes each navigation location update: it computes route progress, optionally snaps the fix
 * to the route, runs the off-route decision engine, projects a dead-reckoning fix ahead along the
 * route, and posts the outcome for listener delivery. handleMessage produces a DecisionResult, a
 * possibly replaced location and a NavProgress. postDispatch then queues dispatchResult on the
 * delivery handler, which notifies progress, milestone, off-route and alternative-route listeners.
 * Several fields carry state from one message to the next: the fusion snap latch, the last fix
 * time, the previous location used for bearing, mock-speed samples, the last step context sent to
 * the engine and the display anchor. lastOffRouteAnchor is written only on the delivery handler's
 * thread, in dispatchResult and in the reset that handleMessage posts there.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.StepManeuver;
import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.maps.geometry.LatLng;
import ai.garvevel.navigation.core.location.alternative.AlternativeRouteListener;
import ai.garvevel.navigation.core.location.deadreckoning.DeadReckoningLocationEngine;
import ai.garvevel.navigation.core.location.reckoning.SpeedUtils;
import ai.garvevel.navigation.core.milestone.Milestone;
import ai.garvevel.navigation.core.milestone.MilestoneEventListener;
import ai.garvevel.navigation.core.navigation.NavEngineConfig;
import ai.garvevel.navigation.core.navigation.NavigationEventDispatcher;
import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.core.navigator.LegProgress;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.ProgressChangeListener;
import ai.garvevel.navigation.core.navigator.StepProgress;
import ai.garvevel.navigation.core.offroute.DebugOut;
import ai.garvevel.navigation.core.offroute.DecisionFeatures;
import ai.garvevel.navigation.core.offroute.DecisionResult;
import ai.garvevel.navigation.core.offroute.OffRoute;
import ai.garvevel.navigation.core.offroute.OffRouteDecisionEngine;
import ai.garvevel.navigation.core.offroute.OffRouteDecisionEngineNative;
import ai.garvevel.navigation.core.offroute.OffRouteListener;
import ai.garvevel.navigation.core.offroute.Pose;
import ai.garvevel.navigation.core.offroute.PuckState;
import ai.garvevel.navigation.core.offroute.RegionProfile;
import ai.garvevel.navigation.core.offroute.RouteChangeAwareOffRoute;
import ai.garvevel.navigation.core.offroute.RouteCtx;
import ai.garvevel.navigation.core.utils.ManeuverUtils;
import ai.garvevel.navigation.core.utils.MathUtils;
import ai.garvevel.navigation.core.utils.MeasurementUtils;

import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Acts as the Handler.Callback for location messages, so one instance sees updates in the order
 * its looper delivers them, and the per-message history kept in its fields depends on that order.
 */
public final class NavLocationHandler implements Handler.Callback {

    /**
     * Accuracy radius in metres at or above which a fix counts as high priority, but only while
     * the off-route engine reports an active profile.
     */
    private static final double HIGH_PRIORITY_ACCURACY_THRESHOLD = 30.0;

    // Gap between two fixes after which the sample is treated as high priority
    private static final long LOCATION_FREEZE_MILLIS = 5000L;

    /**
     * Computes NavProgress from a location and holds the advance/rollback request flags and
     * previousProgress used for milestone checks.
     */
    public final NavigationState stepAdvancer;
    public final NavComponents components;
    /**
     * Is cast to DeadReckoningLocationEngine when non-null, so any non-null value passed here must
     * be that type; null turns off projection and the post-projection progress recompute.
     */
    public final GeometryListener deadReckoningEngine;
    /**
     * Delivery handler: dispatchResult always runs on this handler's thread, never directly inside
     * handleMessage.
     */
    public final Handler handler;

    /**
     * Snap latch shared across messages; while isSnapped is set, the puck is forced RAW until
     * isOverLimit is set or three seconds of event time pass since distanceMeters, which holds an
     * event time in seconds, not a distance.
     */
    public final SnapState fusionState = new SnapState();
    /**
     * Fix time in milliseconds of the last processed update; zero means no prior fix, which
     * suppresses the freeze-gap check on the next message.
     */
    public long lastFixTime = 0L;

    /**
     * Copy of the previous fix, used to derive a bearing when the current fix has none; it is kept
     * as a copy so later changes to the incoming Location do not alter it.
     */
    public Location previousLocation;
    // Keeps the displayed snapped location while the distance remaining grows slightly within the same step
    public OffRouteAnchor lastOffRouteAnchor;
    /**
     * Created lazily on the thread running handleMessage and handed to the native off-route engine
     * on every message.
     */
    public Handler backgroundHandler;
    /**
     * Previous mock fix and wall-clock time of its arrival, used only to derive speed for mock
     * locations; both are cleared whenever a non-mock fix arrives.
     */
    public Location lastSpeedLocation;
    public long lastSpeedTime;
    // Step context last pushed to the off-route engine
    public RouteCtx lastStepContext;

    /**
     * Stores the collaborators and creates a fresh NavigationState; no work is done until the
     * first message arrives.
     */
    public NavLocationHandler(GeometryListener deadReckoningEngine, Handler handler, NavComponents components) {
        this.deadReckoningEngine = deadReckoningEngine;
        this.stepAdvancer = new NavigationState();
        this.handler = handler;
        this.components = components;
    }

    /**
     * Runs off-route detection and dead reckoning for one location update and posts
     * the result to the delivery handler.
     */
    @Override
    public final boolean handleMessage(Message msg) {
        // The message object must be a NavigationLocationUpdate; any other payload fails the cast.
        NavigationLocationUpdate msgLocationUpdate = (NavigationLocationUpdate) msg.obj;
        final GarvevelNav navigation = msgLocationUpdate.navigation;
        final Location rawLocation = msgLocationUpdate.location;

        // Progress is computed from the raw fix first; it is recomputed later from the projected
        // fix only when the decision is SNAPPED and a dead-reckoning engine is present.
        NavProgress currentProgress = stepAdvancer.computeProgress(navigation, rawLocation);
        currentProgress.currentPointIsMovingAway = false;

        // A new route drops the display anchor and zeroes lastFixTime, so indexes from the old
        // route are not reused and the time between routes is not counted as a location freeze.
        // The anchor is dropped on the delivery thread, ahead of this fix's dispatch.
        if (currentProgress.isNewRoute){
            handler.post(() -> lastOffRouteAnchor = null);
            lastFixTime = 0;
        }

        // Inject OffRouteEvent directly if location is simulated off-route
        if (rawLocation != null && "sim-offroute".equals(rawLocation.getProvider())) {
            double userTrueDistanceFromStep = MeasurementUtils.userTrueDistanceFromStep(
                    Point.fromLngLat(rawLocation.getLongitude(), rawLocation.getLatitude()),
                    currentProgress.currentLegProgress.currentStepProgress.currentStep,
                    currentProgress.route.precision()
            );

            double distance = userTrueDistanceFromStep;
            boolean offRoute = distance >= navigation.navEngineConfig().maximumDistanceOffRoute();
            boolean shouldReroute = offRoute;

            DebugOut offRouteEvent = new DebugOut(
                    distance,
                    0.0,
                    rawLocation.getSpeed(),
                    "sim_offroute_inject",
                    offRoute,
                    false,
                    false,
                    false,
                    true,
                    shouldReroute
            );

            DecisionResult syntheticResult = new DecisionResult(
                    PuckState.RAW,
                    offRouteEvent,
                    false,
                    false,
                    false,
                    false
            );

            ArrayList<Milestone> occurringMilestones = findOccurringMilestones(navigation, currentProgress);
            // Raw and snapped locations are the same object here, and the same progress is passed
            // as both old and new: a copy, since the step advancer goes on updating its own
            // progress with the next fix before this one is delivered.
            NavProgress snapshot = currentProgress.copy();
            postDispatch(syntheticResult, occurringMilestones, rawLocation, rawLocation, snapshot, snapshot);
            return true;
        }

        // Without route snapping, snappedLocation is the raw fix itself, so later replacement by a
        // projected fix is the only change it can undergo.
        Location snappedLocation = rawLocation;
        if (navigation.navEngineConfig().snapToRoute()) {
            snappedLocation = navigation.getSnapEngine().snapLocation(rawLocation, currentProgress);
        }

        if (navigation.navEngineConfig() != null && (navigation.navEngineConfig().useSensorLocation() || navigation.navEngineConfig().enableStoppingDetection()) && navigation.getFusionLocationEngine() != null) {
            navigation.getFusionLocationEngine().updateLocation(rawLocation);
            navigation.getFusionLocationEngine().updateRoadData(currentProgress.distanceRemaining, snappedLocation.getBearing(), currentProgress.currentLegIndex);
        }

        Location msgLocation = msgLocationUpdate.location;

        GarvevelNav msgNav = msgLocationUpdate.navigation;
        NavEngineConfig config = msgNav.navEngineConfig();
        OffRoute offRouteDecisionEngine = msgNav.getOffRouteEngine();

        // Event time falls back to the current wall clock when the fix is null or carries a
        // non-positive time, so snapEventTsNow is always a positive number of seconds; for example
        // 12,500 ms becomes 12.5.
        long eventTs = 0;
        if (msgLocation != null) {
            eventTs =msgLocation.getTime();
        }
        long now = System.currentTimeMillis();
        if(eventTs<=0){
            eventTs = now;
        }
        double snapEventTsNow = eventTs / 1000.0;
        // While a reroute is being fetched, the engine is bypassed: the snap latch is set and
        // timestamped, lastFixTime is updated, and further below the decision is a RAW puck with an
        // empty evaluation.
        boolean isExternal = navigation.getRerouteFetcher() != null && navigation.getRerouteFetcher().isRerouting();

        if (isExternal) {
            // The latch is only initialised when not already set, so an existing isOverLimit
            // request is not lost until the latch is set afresh; the timestamp, however, is
            // refreshed on every such message.
            if (!this.fusionState.isSnapped) {
                this.fusionState.isSnapped = true;
                this.fusionState.isOverLimit = false;
            }
            if (!Double.isNaN(snapEventTsNow) && !Double.isInfinite(snapEventTsNow)) {
                this.fusionState.distanceMeters = snapEventTsNow;
            }

            if (msgLocation != null) {
                long loc = msgLocation.getTime();
                long nowMs = System.currentTimeMillis();
                if (loc <= 0) loc = nowMs;
                this.lastFixTime = loc;
            }
        }

        // Reroute: let the engine know that the route has been replaced
        if (currentProgress.isNewRoute) {
            if (offRouteDecisionEngine instanceof RouteChangeAwareOffRoute) {
                boolean wasSnapped = this.fusionState.isSnapped;
                if (wasSnapped && offRouteDecisionEngine instanceof OffRouteDecisionEngineNative) {
                    ((OffRouteDecisionEngineNative) offRouteDecisionEngine).onRerouteRouteChanged();
                } else {
                    ((RouteChangeAwareOffRoute) offRouteDecisionEngine).onRouteChanged();
                }

                // Marking the latch over-limit makes the next release check free it at once, so
                // the puck is not held RAW for three seconds after a reroute.
                if (wasSnapped && this.fusionState.isSnapped) {
                    this.fusionState.isOverLimit = true;
                }
            }
        }

        // OffRouteDecisionEngine
        DecisionResult offRouteDecision;
        if (isExternal) {
            offRouteDecision = new DecisionResult(PuckState.RAW, DebugOut.EMPTY, false, false, false, false);
        } else if (!config.enableOffRouteDetection()) {
            this.fusionState.isSnapped = false;
            this.fusionState.isOverLimit = false;
            this.fusionState.distanceMeters = Double.NaN;
            offRouteDecision = new DecisionResult(PuckState.SNAPPED, DebugOut.EMPTY, false, false, false, false);
        } else {
            double snapBearing = msgLocationUpdate.navigation.getSnapEngine().getDistanceAlong(currentProgress);
            
            // Native OffRouteDecisionEngine
            if (offRouteDecisionEngine instanceof OffRouteDecisionEngineNative) {
                // The handler is bound to the looper of the thread processing messages, so the
                // native engine posts background work to that same thread.
                if (backgroundHandler == null) {
                    backgroundHandler = new Handler(Looper.myLooper());
                }
                ((OffRouteDecisionEngineNative) offRouteDecisionEngine).attachBackgroundThreadHandler(backgroundHandler);
            }

            // Reported speed is used only if finite and non-negative; otherwise speed stays 0 m/s
            // unless a mock speed replaces it.
            double speed = 0.0;
            if (msgLocation != null) {
                float locSpeed = msgLocation.getSpeed();
                if (!Float.isNaN(locSpeed) && !Float.isInfinite(locSpeed) && !(locSpeed < 0.0f)) {
                    speed = locSpeed;
                }

                boolean isMock = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    isMock = msgLocation.isMock();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    isMock = msgLocation.isFromMockProvider();
                }

                if (!isMock) {
                    lastSpeedLocation = null;
                    lastSpeedTime = 0L;
                } else {
                    // Mock locations may report no speed; derive it from consecutive fixes
                    double mockSpeed = 0.0;
                    long nowMs = System.currentTimeMillis();
                    if (lastSpeedLocation != null && lastSpeedTime > 0L) {
                        double dtSec = (nowMs - lastSpeedTime) / 1000.0;
                        if (dtSec >= 0.3 && dtSec <= 10.0) {
                            double dist = lastSpeedLocation.distanceTo(msgLocation);
                            if (dist >= 1.5) {
                                mockSpeed = Math.min(dist / dtSec, 50.0);
                            }
                        }
                    }

                    lastSpeedLocation = new Location(msgLocation);
                    lastSpeedTime = nowMs;
                    if (mockSpeed > 0.0) {
                        speed = mockSpeed;
                    }
                }
            }

            double bearing = 0.0;
            if (msgLocation != null) {
                // A zero bearing is treated like a missing one. The bearing is then derived from
                // the previous fix if it is at least 2 m away; bearingTo yields -180..180, so -90
                // is normalised to 270. With no usable previous fix the fix's own bearing value is
                // taken.
                if (msgLocation.hasBearing() && msgLocation.getBearing() != 0.0f) {
                    bearing = msgLocation.getBearing();
                } else {
                    double computed = -1.0;
                    if (previousLocation != null && previousLocation.distanceTo(msgLocation) >= 2.0) {
                        computed = previousLocation.bearingTo(msgLocation) % 360.0;
                        if (computed < 0.0) computed += 360.0;
                    }
                    if (computed >= 0.0) {
                        bearing = computed;
                    } else {
                        bearing = msgLocation.getBearing();
                    }
                }

                // The previous fix is updated on every non-null fix, even when the bearing came
                // from the fix itself.
                if (previousLocation == null) {
                    previousLocation = new Location(msgLocation);
                } else {
                    previousLocation.set(msgLocation);
                }
            }

            // Heading mismatch between the route direction at the snapped position and the user's
            // bearing; it drives both the metrics and the along-maneuver speed below.
            double angleDiff = MeasurementUtils.angleDifference(snapBearing, bearing);

            int precision = currentProgress.route.precision();
            LegStep step = currentProgress.currentLegProgress.currentStepProgress.currentStep;
            double userTrueDistanceFromStep = MeasurementUtils.userTrueDistanceFromStep(
                    Point.fromLngLat(msgLocation.getLongitude(), msgLocation.getLatitude()), step, precision);

            // Speed component along the route direction. Example: 10 m/s at a 60 degree difference
            // gives 5 m/s; at 90 degrees it is 0, and beyond 90 it becomes negative.
            double distanceAlongManeuver = Math.cos(Math.toRadians(angleDiff)) * speed;

            LatLng snapPoint = new LatLng(snappedLocation.getLatitude(), snappedLocation.getLongitude());
            double cumulativeDistanceToNextManeuver = currentProgress.currentLegProgress.currentStepProgress.distanceRemaining;

            DecisionFeatures currentMetrics = new DecisionFeatures(
                    userTrueDistanceFromStep,
                    angleDiff,
                    distanceAlongManeuver,
                    snapPoint,
                    currentProgress.currentStepIndex,
                    false,
                    true,
                    cumulativeDistanceToNextManeuver
            );

            LatLng rawLatLng = new LatLng(msgLocation.getLatitude(), msgLocation.getLongitude());
            LegStep stepA = currentProgress.currentLegProgress.currentStepProgress.currentStep;
            RouteCtx lastCtx = this.lastStepContext;
            LegStep cachedA = (lastCtx == null) ? null : lastCtx.getCurrentStep();
            boolean geometryChanged;
            // A missing cached context, or a cached one without a step, always counts as a change,
            // so the first message of a session always pushes a context to the engine.
            if (lastCtx != null && cachedA != null) {
                // Reference comparison: the same step object yields the same geometry instance
                String cachedGeometry = cachedA.geometry();
                String currentGeometry = stepA == null ? null : stepA.geometry();
                geometryChanged = cachedGeometry != currentGeometry;
            } else {
                geometryChanged = true;
            }
            if (geometryChanged) {
                StepProgress sp = currentProgress.currentLegProgress.currentStepProgress;
                RouteCtx routeContext = new RouteCtx(sp.previousStep, stepA, sp.upComingStep);
                this.lastStepContext = routeContext;
                offRouteDecisionEngine.updateRouteContext(routeContext);
            }

            // Retrieve activeProfile
            RegionProfile activeProfile = offRouteDecisionEngine.getCurrentProfile();

            // High priority is set by any of four conditions: the fix comes from the
            // dead-reckoning route converter provider; accuracy is 30 m or worse while a profile
            // is active; accuracy is negative; or more than five seconds have passed since the
            // last fix.
            boolean isDeadReckoningSource = Objects.equals(
                    msgLocation.getProvider(),
                    "ai.garvevel.navigation.core.location.reckoning.GarveVelDeadReckoningRouteConverter");
            boolean lowAccuracy = activeProfile != null
                    && msgLocation.getAccuracy() >= HIGH_PRIORITY_ACCURACY_THRESHOLD;
            boolean invalidAccuracy = msgLocation.getAccuracy() < 0.0f;

            long logTs = msgLocation.getTime();
            if (logTs <= 0) logTs = System.currentTimeMillis();

            boolean isGapExceeded = false;
            // Example: lastFixTime 10,000 and this fix at 16,000 gives a 6,000 ms gap, which
            // exceeds 5,000 and marks high priority. A fix older than the last one sets no gap
            // flag but still overwrites lastFixTime.
            if (lastFixTime != 0 && logTs >= lastFixTime) {
                long gapMs = logTs - lastFixTime;
                if (gapMs > LOCATION_FREEZE_MILLIS) {
                    isGapExceeded = true;
                }
            }
            lastFixTime = logTs;

            boolean isHighPriority = isDeadReckoningSource || lowAccuracy || invalidAccuracy || isGapExceeded;

            Pose decisionInput = new Pose(
                    snapEventTsNow,
                    rawLatLng,
                    speed,
                    bearing,
                    msgLocation.getAccuracy(),
                    isHighPriority
            );


            // Indexes are saved before the engine's suggestion is applied so a step or leg change
            // can be detected and the metrics rebuilt for the new step.
            int oldStepIndex = currentProgress.currentStepIndex;
            int oldLegIndex = currentProgress.currentLegIndex;
            // Advance/Rollback
            OffRouteDecisionEngine.StepAdjustmentSuggestion suggestion = offRouteDecisionEngine.getStepAdjustmentSuggestion(
                    decisionInput,
                    currentMetrics,
                    activeProfile,
                    currentProgress.route.precision()
            );

            // A suggestion is acted on only with confidence above 0.7; otherwise neither flag is
            // set by the engine on this message.
            if (suggestion == OffRouteDecisionEngine.StepAdjustmentSuggestion.ADVANCE && suggestion.confidence > 0.7) {
                stepAdvancer.advanceRequested = true;
            } else if (suggestion == OffRouteDecisionEngine.StepAdjustmentSuggestion.ROLLBACK && suggestion.confidence > 0.7) {
                stepAdvancer.rollbackRequested = true;
            }
            
            // Apply the requested step adjustment
            NavigationState self = this.stepAdvancer;
            Location msgLoc = msgLocationUpdate.location;
            // Each request is carried out against the step navigator and then cleared, so it
            // applies once; progress is refreshed from the same raw fix right after the step move.
            if (self.advanceRequested) {
                self.stepNavigator.advance(msgNav);
                self.stepNavigator.update(msgNav, msgLoc);
                self.advanceRequested = false;
            }
            if (self.rollbackRequested) {
                self.stepNavigator.forward(msgNav);
                self.stepNavigator.update(msgNav, msgLoc);
                self.rollbackRequested = false;
            }

            // Recompute metrics when the step changed
            boolean stepChanged = (currentProgress.currentStepIndex != oldStepIndex) 
                               || (currentProgress.currentLegIndex != oldLegIndex);
            // After a step change the metrics and route context are rebuilt from the new step, so
            // decide() evaluates distance and heading against the step the user is now on rather
            // than the one they left.
            if (stepChanged) {
                double bearingSnapped = msgNav.getSnapEngine().getDistanceAlong(currentProgress);
                angleDiff = MeasurementUtils.angleDifference(bearingSnapped, bearing);
                
                int routePrecision = currentProgress.route.precision();
                LegStep newStep = currentProgress.currentLegProgress.currentStepProgress.currentStep;
                double userTrueDistanceFrom = MeasurementUtils.userTrueDistanceFromStep(
                        Point.fromLngLat(msgLocation.getLongitude(), msgLocation.getLatitude()), newStep, routePrecision);
                distanceAlongManeuver = Math.cos(Math.toRadians(angleDiff)) * speed;
                StepProgress changedStepProgress = currentProgress.currentLegProgress.currentStepProgress;
                cumulativeDistanceToNextManeuver = changedStepProgress.distanceRemaining;
                currentMetrics = new DecisionFeatures(userTrueDistanceFrom, angleDiff, distanceAlongManeuver, snapPoint, currentProgress.currentStepIndex, false, true, cumulativeDistanceToNextManeuver);

                LegStep currentStep = changedStepProgress.currentStep;
                LegStep previousStep = changedStepProgress.previousStep;
                LegStep upcomingStep = changedStepProgress.upComingStep;
                RouteCtx ctxCopy = new RouteCtx(previousStep, currentStep, upcomingStep);
                this.lastStepContext = ctxCopy;
                offRouteDecisionEngine.updateRouteContext(ctxCopy);
            }

            // Parallel-road samples are fed before decide() so the decision for this fix can use
            // them.
            offRouteDecisionEngine.updateParallelRoadSamples(msgLocation, currentProgress, config);

            // Complete Decision
            DecisionResult rawResult = offRouteDecisionEngine.decide(decisionInput, currentMetrics);

            // A reroute request arms the snap latch with this event time, which keeps the puck RAW
            // for about three seconds afterwards, unless the latch was already set.
            if (rawResult.debug != null && rawResult.debug.reroute) {
                if (!this.fusionState.isSnapped) {
                    this.fusionState.isSnapped = true;
                    this.fusionState.isOverLimit = false;
                }
                if (!Double.isNaN(snapEventTsNow) && !Double.isInfinite(snapEventTsNow)) {
                    this.fusionState.distanceMeters = snapEventTsNow;
                }
            }

            SnapState m = this.fusionState;
            // Keep the puck raw until the snap state is released
            PuckState decidedState = rawResult.state;
            
            if (m.isSnapped) {
                // Release check: the latch frees when isOverLimit is set or when at least 3.0 s of
                // event time have passed since it was armed. Example: armed at 100.0 s, a fix at
                // 102.5 s keeps the puck RAW, one at 103.0 s releases it and keeps the engine's
                // own state.
                if (m.isOverLimit || (!Double.isNaN(snapEventTsNow) && !Double.isInfinite(snapEventTsNow) && (!Double.isNaN(m.distanceMeters) && !Double.isInfinite(m.distanceMeters)) && (snapEventTsNow - m.distanceMeters >= 3.0))) {
                    m.isSnapped = false;
                    m.isOverLimit = false;
                    m.distanceMeters = Double.NaN;
                } else {
                    decidedState = PuckState.RAW;
                }
            }

            DecisionResult finalResult;
            // A new result is built only when the latch overrode the puck state; all other fields
            // are copied from the engine's result unchanged.
            if (decidedState != null && rawResult.state != decidedState) {
                finalResult = new DecisionResult(
                        decidedState,
                        rawResult.debug,
                        rawResult.drHold,
                        rawResult.showGuidance,
                        rawResult.missedExitProtection,
                        rawResult.wrongWayRecovering
                );
            } else {
                finalResult = rawResult;
            }

            // Parallel road probing
            offRouteDecisionEngine.performParallelRoadProbeIfRequested(
                    rawResult.debug.requestParallelCheck,
                    msgLocation,
                    currentProgress,
                    config
            );

            offRouteDecision = finalResult;
        }

        GeometryListener reckoningEngine2 = this.deadReckoningEngine;

        if (reckoningEngine2 != null) {
            DeadReckoningLocationEngine reckoningEngine = (DeadReckoningLocationEngine) reckoningEngine2;
            // Projection runs only when the engine holds a sample; intervalMs is the look-ahead
            // time added to the fix.
            TimedSampleHolder sd = reckoningEngine.sampleHolder;
            if (sd != null) {
                DeadReckoningState reckoningState = sd.buffer;
                long sampleTs = sd.timestamp;

                LegProgress leg = currentProgress.currentLegProgress;
                StepProgress stepProgress = (leg != null) ? leg.currentStepProgress : null;
                // Without a current step there is nothing to project along, so the reckoning state
                // is reset with the snapped fix and the location is left unchanged.
                if (leg == null || stepProgress == null || stepProgress.currentStep == null) {
                    reckoningState.reset(snappedLocation);
                } else {
                    // SpeedUtils
                    float reckoningSpeed;
                    // The first sample gets a default speed from the fix alone; later ones get a
                    // speed from the last stored location to this fix.
                    if (reckoningState.sampleCount == 0) {
                        reckoningSpeed = SpeedUtils.getSpeedByDefault(snappedLocation);
                    } else {
                        reckoningSpeed = SpeedUtils.getSpeed(reckoningState.lastLocation, snappedLocation);
                    }
                    // Any speed under 0.6 m/s, zero included, resets the reckoning state instead
                    // of projecting, so a stopped or crawling user is never moved ahead.
                    if (reckoningSpeed == 0.0f) {
                        reckoningState.reset(snappedLocation);
                    } else if (reckoningSpeed < 0.6f) {
                        reckoningState.reset(snappedLocation);
                    } else {
                        // update shared ref to latest snapshot
                        reckoningState.lastLocation = snappedLocation;

                        int precision = currentProgress.route.precision();

                        // distance left to the end of the current step
                        double distanceRemaining = currentProgress.currentLegProgress.currentStepProgress.distanceRemaining;

                        // build combined line string for current + upcoming step geometry
                        ArrayList<Point> routePoints = new ArrayList<>();
                        LineString upcomingStepLineString = null;

                        if (currentProgress.currentLegProgress.currentStepProgress.currentStep != null
                                && currentProgress.currentLegProgress.currentStepProgress.currentStep.geometry() != null) {
                            LineString currentStepLineString = LineString.fromPolyline(
                                    currentProgress.currentLegProgress.currentStepProgress.currentStep.geometry(), precision);
                            List<Point> coordinates = currentStepLineString.coordinates();
                            for (Point point : coordinates) {
                                routePoints.add(point);
                            }
                        }

                        if (currentProgress.currentLegProgress.currentStepProgress.upComingStep != null
                                && currentProgress.currentLegProgress.currentStepProgress.upComingStep.geometry() != null) {
                            upcomingStepLineString = LineString.fromPolyline(
                                    currentProgress.currentLegProgress.currentStepProgress.upComingStep.geometry(), precision);
                            List<Point> coordinates = upcomingStepLineString.coordinates();
                            for (Point point : coordinates) {
                                routePoints.add(point);
                            }
                        }


                        LineString waypoints = LineString.fromLngLats(routePoints);

                        double totalRouteOffset = 0.0;
                        boolean isRoundabout = false;
                        //total route range
                        double maxTotalRouteDistance = 0.0;
                        double totalStepDistance = 0.0;

                        LegStep currentStep = currentProgress.currentLegProgress.currentStepProgress.currentStep;
                        if (currentStep != null) {
                            isRoundabout = ManeuverUtils.isRoundaboutManeuver(currentStep.maneuver());
                            totalStepDistance = currentStep.distance();
                        }
                        maxTotalRouteDistance = totalStepDistance;

                        double deadReckoningDistance = currentProgress.currentLegProgress.currentStepProgress.distanceTraveled;

                        // Inside a roundabout near its entry or exit, within 60 m of either end of
                        // the step, the projected advance is scaled to 0.2. Example: 10 m/s over
                        // 1000 ms projects 2 m instead of 10.
                        double TEST_ROUNDABOUT_ENTRY_INDEX = 60;
                        double Target_SPEED_IN_ROUNDABOUT = 0.2;
                        boolean enterRoundabout = isRoundabout
                                && (distanceRemaining < TEST_ROUNDABOUT_ENTRY_INDEX || deadReckoningDistance <= TEST_ROUNDABOUT_ENTRY_INDEX);

                        // limit our candidate projection range
                        if (currentProgress.currentLegProgress.currentStepProgress.upComingStep != null) {
                            maxTotalRouteDistance = currentProgress.currentLegProgress.currentStepProgress.upComingStep.distance() + totalStepDistance;
                        }


                        double speedRatio = enterRoundabout ? Target_SPEED_IN_ROUNDABOUT : 1.0;
                        totalRouteOffset = totalStepDistance - distanceRemaining;
                        // Distance from the start of the current step to the projected point.
                        // Example: speed 10 m/s, interval 1000 ms, ratio 1.0, step 200 m with 150
                        // m remaining gives offset 50 and 60 m; if the step is 200 m and the
                        // upcoming step 30 m, anything over 230 m is clamped to 230.
                        double initialDistance = reckoningSpeed * sampleTs / 1000.0f * speedRatio + totalRouteOffset;


                        double travelDistance;
                        if (initialDistance > maxTotalRouteDistance) {
                            travelDistance = maxTotalRouteDistance;
                        } else {
                            travelDistance = initialDistance;
                        }

                        // coordinate on route at the travelled distance
                        Point dstPoint = TurfMeasurement.along(waypoints, travelDistance, "meters");

                        // time of the projected fix
                        long timediff = snappedLocation.getTime() + sampleTs;

                        // provider of the source fix
                        String provider = snappedLocation.getProvider();

                        // projected Location
                        Location location = new Location("ai.garvevel.navigation.core.location.replay.GarveVelDeadReckoningLocationConverter");
                        location.setLatitude(dstPoint.latitude());
                        location.setLongitude(dstPoint.longitude());
                        location.setSpeed(reckoningSpeed);
                        location.setAccuracy(3.0f);
                        location.setTime(timediff);

                        // When the source fix came from the dead-reckoning route converter, the
                        // projected fix is flagged in its extras.
                        if ("ai.garvevel.navigation.core.location.reckoning.GarveVelDeadReckoningRouteConverter".equals(provider)) {
                            Bundle extras = new Bundle();
                            extras.putBoolean("key_location_from_dead_reckoning_route", true);
                            location.setExtras(extras);
                        }

                        float bearingToNewPoint;

                        // Past the end of the current step: take the bearing along the upcoming step
                        if (travelDistance > totalStepDistance && upcomingStepLineString != null) {
                            double heading = TurfMeasurement.bearing(
                                    dstPoint,
                                    TurfMeasurement.along(upcomingStepLineString,
                                            travelDistance - totalStepDistance + 1.0,
                                            "meters"));
                            bearingToNewPoint = (float) MathUtils.wrap(heading, 0.0, 360.0);
                        } else {
                            double remainingDistance = totalStepDistance - travelDistance;
                            float fallbackBearing = snappedLocation.getBearing();

                            LegProgress legProgress = currentProgress.currentLegProgress;
                            if (legProgress == null) {
                                bearingToNewPoint = fallbackBearing;
                            } else {
                                // atEnd means the projection landed exactly on the step end;
                                // atStart additionally needs a zero travel distance, which implies
                                // a zero-length step.
                                boolean atStart = travelDistance == 0.0 && remainingDistance == 0.0;
                                boolean atEnd = remainingDistance == 0.0;
                                double aheadDistance = atEnd ? 1.0 : travelDistance + 1.0;

                                // At the end of the step the bearing is taken towards the upcoming step
                                LineString nextStepLineString = null;
                                // At the end of the step with an upcoming step, the target point
                                // is taken 1 m into that step while the start point stays on the
                                // current step.
                                if (atEnd && legProgress.currentStepProgress.upComingStep != null) {
                                    String upComingGeom = legProgress.currentStepProgress.upComingStep.geometry();
                                    nextStepLineString = upComingGeom == null ? null : LineString.fromPolyline(upComingGeom, legProgress.precision);
                                }
                                String currentGeom = legProgress.currentStepProgress.currentStep.geometry();
                                LineString currentStepLineString = currentGeom == null ? null : LineString.fromPolyline(currentGeom, legProgress.precision);

                                // if current geometry is null we cannot compute bearing, fallback to zero
                                if (currentStepLineString == null) {
                                    bearingToNewPoint = 0.0f;
                                } else {
                                    double fromDistance;
                                    double toDistance;
                                    // At the end of the last step there is nothing ahead, so the
                                    // bearing is measured over the final metre of the current
                                    // step, from 1 m back to the end point.
                                    if (nextStepLineString == null && atEnd) {
                                        // no upcoming step: look one metre back along the current step
                                        fromDistance = travelDistance - 1.0;
                                        toDistance = travelDistance;
                                    } else {
                                        toDistance = aheadDistance;
                                        fromDistance = travelDistance;
                                    }

                                    // A negative start distance or a zero-length step cannot give
                                    // a segment, so the maneuver's bearing before, or 0 if it is
                                    // absent, is used, and the snapped fix's bearing if the step
                                    // has no maneuver.
                                    if (!(fromDistance < 0.0) && !atStart) {
                                        Point toPoint;
                                        if (nextStepLineString != null) {
                                            toPoint = TurfMeasurement.along(nextStepLineString, toDistance, "meters");
                                        } else {
                                            toPoint = TurfMeasurement.along(currentStepLineString, toDistance, "meters");
                                        }
                                        bearingToNewPoint = (float) MathUtils.wrap(TurfMeasurement.bearing(
                                                TurfMeasurement.along(currentStepLineString, fromDistance, "meters"), toPoint), 0.0, 360.0);
                                    } else {
                                        // Not enough route to measure: use the maneuver's bearing before
                                        StepProgress currentStepProgress = currentProgress.currentLegProgress.currentStepProgress;
                                        if (currentStepProgress != null && currentStepProgress.currentStep != null
                                                && currentStepProgress.currentStep.maneuver() != null) {
                                            StepManeuver maneuver = currentProgress.currentLegProgress.currentStepProgress.currentStep.maneuver();
                                            double bearingBefore = 0.0;
                                            if (maneuver != null && maneuver.bearingBefore() != null) {
                                                bearingBefore = maneuver.bearingBefore();
                                            }
                                            bearingToNewPoint = (float) bearingBefore;
                                        } else {
                                            bearingToNewPoint = fallbackBearing;
                                        }
                                    }
                                }
                            }
                        }

                        location.setBearing(bearingToNewPoint);
                        Bundle bundle = location.getExtras();
                        bundle = (bundle != null) ? bundle : new Bundle();

                        // Stored extra is how far the projection moved beyond the current position
                        // along the route. Example: travel 60 m minus offset 50 m stores 10.
                        double reckoningDistanceValue = travelDistance - totalRouteOffset;
                        bundle.putDouble("ke_reckoning_distance", reckoningDistanceValue);
                        location.setExtras(bundle);

                        // replace location for progress calculation and dispatch
                        snappedLocation = location;
                    }
                }
            }

            // If on-route, directly use reckoning-updated progress
            if (offRouteDecision.state == PuckState.SNAPPED) {
                currentProgress = stepAdvancer.computeProgress(navigation, snappedLocation);
            }
        }

        // Milestones are checked against the progress the dispatch will carry, comparing it with
        // the step advancer's previous progress.
        ArrayList<Milestone> occurringMilestones = findOccurringMilestones(navigation, currentProgress);
        // A copy is delivered, since the step advancer goes on updating its own progress with the
        // next fix before this one is delivered.
        NavProgress snapshot = currentProgress.copy();
        postDispatch(offRouteDecision, occurringMilestones, rawLocation, snappedLocation, snapshot, snapshot);
        
        return true;
    }

    /**
     * Picks the location to show, stamps the puck state onto the progress and notifies listeners
     * in a fixed order: notification, camera/progress listeners, arrival check, milestones,
     * off-route and reroute, then alternative routes. Both callers pass the same NavProgress as
     * old and new progress.
     */
    public final void dispatchResult(DecisionResult offRouteDecision, Location rawLocation, NavProgress newProgress, Location snappedLocation, NavProgress oldProgress, List<Milestone> milestones) {
        // A RAW puck always shows the raw fix; only non-RAW states go through the anchor logic.
        Location displayLocation = rawLocation;

        if (offRouteDecision.state == PuckState.RAW) {
            lastOffRouteAnchor = null;
        } else {
            double distanceRemaining = newProgress.currentLegProgress.currentStepProgress.distanceRemaining;
            OffRouteAnchor lastAnchor = lastOffRouteAnchor;
            // While distance remaining grows slightly within the same leg and step, the earlier
            // snapped position is kept on screen instead of stepping back. Example: anchor at 120
            // m remaining, new progress at 123 m, snapped fix 8 m from the anchor, so the anchor
            // location is shown. Any decrease, a step change or a jump over 20 m re-anchors at the
            // new snapped fix.
            if (lastAnchor != null
                    && lastAnchor.distanceRemaining < distanceRemaining
                    && lastAnchor.legIndex == newProgress.currentLegIndex
                    && lastAnchor.stepIndex == newProgress.currentStepIndex
                    && lastAnchor.location != null
                    && lastAnchor.location.distanceTo(snappedLocation) <= 20.0) {
                displayLocation = lastAnchor.location;
            } else {
                lastOffRouteAnchor = new OffRouteAnchor(snappedLocation, distanceRemaining, newProgress.currentStepIndex, newProgress.currentLegIndex);
                displayLocation = snappedLocation;
            }
        }

        oldProgress.puckState = offRouteDecision.state;

        NotificationHolder notificationHolder = components.notificationHolder;
        if (notificationHolder.enabled && notificationHolder.active) {
            notificationHolder.presenter.updateNotification(oldProgress);
        }


        NavigationEventDispatcher dispatcher = components.dispatcher;

        // Notify progress listeners
        for (ProgressChangeListener cameraUpdater : dispatcher.cameraListeners) {
            cameraUpdater.onProgressChange(displayLocation, oldProgress);
        }

        // Check if user has arrived at destination
        if (oldProgress.currentLegProgress != null
                && oldProgress.currentLegProgress.currentStepProgress != null
                && dispatcher.routeUtils.isLastLeg(oldProgress)
                && oldProgress.currentLegProgress.currentStepProgress.upComingStep == null
                && oldProgress.currentLegProgress.currentStepProgress.distanceRemaining < 10){
            dispatcher.offRouteListeners.clear();
        }

        // Fire milestone events using instruction text
        for (Milestone milestone : milestones) {
            // A milestone without an instruction is still delivered, with empty text.
            String instructionText = (milestone.getInstruction() != null)
                    ? milestone.getInstruction().formatInstruction(oldProgress) : "";
            for (MilestoneEventListener eventListener : components.dispatcher.navigationListeners) {
                eventListener.onMilestoneEvent(oldProgress, instructionText, milestone);
            }
        }

        // The reroute reason is passed when a reroute was requested and the reason is non-empty;
        // otherwise the evaluation's general reason is used.
        String sessionId = offRouteDecision.debug.reroute
                && !TextUtils.isEmpty(offRouteDecision.debug.rerouteReason)
                ? offRouteDecision.debug.rerouteReason
                : offRouteDecision.debug.reason;
        // Notify navigation listeners about off-route state and reroute requests
        NavComponents components1 = components;
        boolean shouldRerouteOff = offRouteDecision.debug.offroute;
        boolean shouldRequestReroute = offRouteDecision.debug.reroute;

        // userOffRoute is called on every dispatch, with false when on route, while
        // onRerouteRequested follows only when a reroute was requested.
        for (OffRouteListener offRouteListener : components1.dispatcher.offRouteListeners) {
            offRouteListener.userOffRoute(shouldRerouteOff, displayLocation, sessionId);
        }
        if (shouldRequestReroute) {
            for (OffRouteListener offRouteListener : components1.dispatcher.offRouteListeners) {
                offRouteListener.onRerouteRequested(displayLocation, sessionId);
            }
        }

        // Notify alternate route listeners
        NavComponents components2 = components;
        boolean shouldHideAlt = offRouteDecision.debug.offroute;
        // Alternative routes are asked to hide exactly when the evaluation reports off-route.
        for (AlternativeRouteListener eventListener : components2.dispatcher.progressListeners) {
            eventListener.shouldHideAlternativeRoutes(displayLocation, oldProgress, shouldHideAlt);
        }
    }

    public final void postDispatch(final DecisionResult offRouteDecision,
                              final ArrayList<Milestone> milestones,
                              final Location rawLocation,
                              final Location snappedLocation,
                              final NavProgress finalOldProgress,
                              final NavProgress newProgress) {

        // The result is handed over by posting to the delivery handler, so listeners run on that
        // handler's thread after handleMessage returns; the captured objects must not be reused
        // for a later fix before delivery.
        handler.post(new Runnable() {
            @Override
            public void run() {
                dispatchResult(offRouteDecision, rawLocation, newProgress, snappedLocation, finalOldProgress, milestones);
            }
        });
    }

    /**
     * Returns milestones whose isOccurring holds between the step advancer's previous progress and
     * the given progress, in the order of navigation.milestones.
     */
    public final ArrayList<Milestone> findOccurringMilestones(GarvevelNav navigation, NavProgress pd) {
        NavProgress prev = stepAdvancer.previousProgress;
        ArrayList<Milestone> results = new ArrayList<Milestone>();
        // Iterates a copy of the milestone list, so changes made to navigation.milestones during
        // the loop cannot raise a ConcurrentModificationException here.
        for (Milestone milestone : new ArrayList<Milestone>(navigation.getMilestones())) {
            if (milestone.isOccurring(prev, pd)) {
                results.add(milestone);
            }
        }
        return results;
    }

}
