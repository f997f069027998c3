/*
 * Decides, on each location fix, whether the map puck should be drawn snapped to the route or left
 * raw, and whether a reroute should be requested. decide is the main entry point: it sanitises the
 * fix, updates rolling histories of distance, speed, stationarity and angle, picks the city or
 * highway profile through getEffectiveProfile and suggestConfig, and then runs a snapped/raw state
 * machine whose proposed changes must persist for a hold time. decide calls evaluateOffRoute
 * against the state from the previous fix; that method gates reroute requests behind a startup
 * window, a post-route cooldown and an exponential backoff that depends on whether the puck
 * snapped since the last request. getStepAdjustmentSuggestion separately proposes advancing or
 * rolling back the current step, using the routeContext and lastRouteUpdateTime that
 * updateRouteContext and onRouteChanged maintain. All timing uses wall-clock seconds from
 * System.currentTimeMillis rather than the fix timestamp.
 */
package ai.garvevel.navigation.core.offroute;

import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.geometry.LatLng;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.utils.MeasurementUtils;
import ai.garvevel.navigation.internal.core.DecisionInput;
import ai.garvevel.navigation.internal.core.DecisionResult;
import ai.garvevel.navigation.internal.core.NavigationCallback;
import ai.garvevel.navigation.internal.core.OffRouteEvent2;
import ai.garvevel.navigation.internal.core.OffRouteMetrics;
import ai.garvevel.navigation.internal.core.RouteProfile;
import ai.garvevel.navigation.internal.core.RouteStepContext;

import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Timing-based off-route decision logic: puck snapping state, wrong-way and missed-exit
 * detection, step calibration and reroute gating with backoff.
 */
public class OffRouteDecisionEngine extends OffRoute {
    // Tunables (seconds unless otherwise noted)
    private double lastRerouteAsk = 0.0;
    /**
     * Wall-clock second before which decide reports no reroute ask and evaluateOffRoute returns
     * "post_route_cooldown". onRouteChanged sets it 3 s ahead, and every accepted ask pushes it
     * out by the current backoff; Math.max keeps it from ever moving earlier.
     */
    private double postRouteOffRouteCooldownUntil = 0.0;
    /**
     * Caps the backoff 3 * 2^n seconds. With n limited to MAX_REROUTE_BACKOFF_STEPS the sequence
     * is 3, 6, 12, 24, 48, 96, then 120 instead of 192.
     */
    private static final double MAX_REROUTE_BACKOFF_SECONDS = 120.0;
    private static final int MAX_REROUTE_BACKOFF_STEPS = 6;
    /**
     * Incremented when an ask is accepted and the puck has not snapped since the previous accepted
     * ask. decide resets it to 0 as soon as a fix resolves to SNAPPED.
     */
    private int consecutiveFailedReroutes = 0;
    /**
     * Starts true so the first accepted ask is never counted as a failure. It is cleared on each
     * accepted ask and set again by the next snap.
     */
    private boolean snappedSinceLastReroute = true;

    /**
     * While the current time is below this value, decide forces SNAPPED and returns early. Each
     * fix with poorSignal or accuracy of at least 30 m extends it to 2.5 s past that fix. The same
     * window also drives shouldShowAccuracyCircle and shouldShowDashedRoute.
     */
    private double drStickyUntil = 0.0;

    /**
     * getEffectiveProfile picks this profile or highwayProfile according to currentConfigMode,
     * unless abOverrides is set.
     */
    private RouteProfile cityProfile;
    private RouteProfile highwayProfile;
    private RouteProfile abOverrides = null; // optional profile that replaces the selected one

    // Decision state stability
    private PuckState state = PuckState.RAW;
    /**
     * Last state proposed by the state machine. It only becomes the applied state once it has been
     * proposed continuously for the hold time, or when one of the core conditions in decide holds.
     */
    private PuckState candidateState = PuckState.RAW;
    /**
     * Reset every time the proposal changes, so the hold is measured from the first fix of an
     * unbroken run of identical proposals.
     */
    private double candidateStateStartTime = 0.0;

    // Wrong-way confirmation
    private List<DistanceSample> distanceHistory = new ArrayList<>(); // (timestamp, distance)
    /**
     * Seconds of distance samples kept for compute_distance_rate. Older samples are dropped on
     * every decide call, and the list is also capped at 100 entries.
     */
    private static final double MAX_HISTORY_DURATION = 4.0;
    /**
     * Set on the first fix that meets the wrong-way test. wrongWayStartTime marks that fix, and
     * any fix that fails the test clears the candidate, which restarts the confirmation timer.
     */
    private boolean wrongWayCandidate = false;
    private double wrongWayStartTime = 0.0;
    /**
     * Set when wrong way is confirmed. It is cleared either once the heading is back within 30
     * degrees with non-negative progress and wrongWayRecoverySeconds have passed since the
     * confirmation, or when the puck re-snaps through the recovery condition.
     */
    private boolean wrongWayRecovering = false;
    private double wrongWayRecoveryStartTime = 0.0;

    // Missed exit confirmation
    private boolean missedExitCandidate = false;
    private double missedExitStartTime = 0.0;
    /**
     * Geometry string of the last off-ramp step seen, used as that step's identity. It is null
     * until the first off-ramp step.
     */
    private String lastExitStepId = null;

    // Startup reroute conditions (drifting while approaching)
    private boolean startupRerouteHoldActive = false;
    /**
     * Startup hold bookkeeping used by evaluateOffRoute only before the startup window has passed.
     * Together with distanceAtHoldStart it records when and at what distance a continuous drift
     * began.
     */
    private double startupRerouteHoldStartTime = 0.0;
    private double distanceAtHoldStart = 0.0;
    /**
     * Tracks observation of a fix at or beyond absoluteDistanceMeters during startup. A reroute
     * needs the distance to grow another 10 m from absoluteDistanceAtStart while the vehicle keeps
     * moving away.
     */
    private boolean absoluteDistanceObserving = false;
    private double absoluteDistanceObserveStartTime = 0.0;
    private double absoluteDistanceAtStart = 0.0;
    /**
     * Set by the first updateRouteContext call and kept until resetEngineState. While it is still
     * 0, the elapsed time equals the epoch seconds, so every elapsed-time test treats the startup
     * period as long over.
     */
    private double navigationStartTime = 0.0;
    /**
     * A value of -1 means not yet captured. evaluateOffRoute records the distance here on the
     * first startup-branch call after startupHoldSeconds have elapsed, and onRouteChanged resets
     * it.
     */
    private double initialDistanceAtStart = -1.0;
    /**
     * Timer for the near-perpendicular junction case in evaluateOffRoute. An ask fires after 2.5 s
     * of continuous qualification, and the timer is cleared by stationarity or by a fix that does
     * not qualify.
     */
    private boolean junction90HoldActive = false;
    private double junction90HoldStartTime = 0.0;

    // Configuration hot-switching
    private OffRouteDecisionEngine$ConfigMode currentConfigMode = OffRouteDecisionEngine$ConfigMode.CITY;
    /**
     * Speed samples from the last SPEED_SAMPLE_WINDOW seconds, at most MAX_SPEED_SAMPLES of them.
     * They are appended only by getEffectiveProfile and read by computeAverageSpeed,
     * detectSpeedPattern and suggestConfig.
     */
    private List<SpeedSample> speedHistory = new ArrayList<>(); // (timestamp, speed)
    /**
     * Minimum seconds between two mode switches. Because lastConfigSwitchTime starts at 0, the
     * first switch is never held back.
     */
    private static final double CONFIG_SWITCH_COOLDOWN = 20.0;
    private static final double SPEED_SAMPLE_WINDOW = 10.0;
    /**
     * Speed change, in the units of pose.speed, between the first and last of the five most recent
     * samples that counts as accelerating or decelerating.
     */
    private static final double ACCELERATION_THRESHOLD = 3.0;
    private static final int MAX_SPEED_SAMPLES = 20;
    private double lastConfigSwitchTime = 0.0;

    // Step calibration timing
    private int stepAdjustmentCandidate = 0; // -1 rollback, 1 advance, 0 none
    /**
     * Time at which stepAdjustmentCandidate last changed. A suggestion is only returned after the
     * same action has been chosen for STEP_CALIBRATION_WINDOW seconds.
     */
    private double stepAdjustmentStartTime = 0.0;
    /**
     * Holds only the timestamps of valid calibration calls, trimmed to the last 6 s and to
     * MAX_STEP_HISTORY entries.
     */
    private List<DoubleValue> stepAdjustmentHistory = new ArrayList<>();
    private static final double STEP_CALIBRATION_WINDOW = 3.0;
    private static final int MAX_STEP_HISTORY = 10;
    /**
     * Refreshed by updateRouteContext and onRouteChanged. Step calibration stays paused for 5 s
     * after it, and for 10 s after it decide accepts the looser recent-route snap condition.
     */
    private double lastRouteUpdateTime = 0.0;
    private static final double STEP_CALIBRATION_COOLDOWN_AFTER_REROUTE = 5.0;
    /**
     * Previous, current and next step of the route. While it is null, wrong-way exemptions,
     * missed-exit tracking, route hints and step calibration all fall back to their defaults.
     */
    private RouteStepContext routeContext = null;

    // Smoothing history (timestamp, distance, angle)
    private List<TripleDouble> angleDistanceHistory = new ArrayList<>();
    private static final double SMOOTHING_WINDOW = 4.0;
    private static final int MAX_SMOOTHING_SAMPLES = 15;

    // Stationarity detection (for short-term slow drift protection)
    private List<StationarySample> stationaryHistory = new ArrayList<>(); // (timestamp, speed, latitude, longitude)
    private static final double STATIONARY_CHECK_WINDOW = 2.0; // seconds
    /**
     * Below this many samples, isStationary relies on the current speed alone.
     */
    private static final int MIN_STATIONARY_SAMPLES = 3;

    // Re-route gating thresholds
    private static final double REROUTE_MIN_SPEED_THRESHOLD = 1.0;
    private static final double REROUTE_MOVING_AWAY_THRESHOLD = 0.1;
    private static final double REROUTE_STRONG_APPROACHING_THRESHOLD = -0.2;

    /**
     * The engine starts in CITY mode with no overrides, so cityProfile drives the first decisions.
     */
    public OffRouteDecisionEngine(RouteProfile cityProfile, RouteProfile highwayProfile) {
        this.cityProfile = cityProfile;
        this.highwayProfile = highwayProfile;
    }

    /**
     * Derives the hard off-route distance as max(floor, hardOffRouteDistanceMeters * (1 - 0.6 *
     * min(1, |angle| / 120))). For example, with a hard distance of 50 and snap distance of 10, an
     * angle of 60 gives 50 * 0.7 = 35, and angles of 120 or more give 20; neither falls below the
     * floor of 15.
     */
    public static double speedThreshold(double angle, RouteProfile profile) {
        // Constants
        final double vMax = 120.0; // angle normalization cap (degrees)
        final double alpha = 0.6;  // reduction intensity with angle
        // Base threshold
        double base = profile.hardOffRouteDistanceMeters;
        // Clamp
        double linear = base * (1.0 - alpha * Math.min(1.0, Math.abs(angle) / vMax));
        // The floor is never below 15 m and grows with the snap distance. A snap distance of 20 m
        // raises it to 30 m.
        double floor = Math.max(15.0, profile.snapDistanceMeters * 1.5);
        return Math.max(floor, linear);
    }

    // Public API
    public void setOffRouteCallback(NavigationCallback callback) { }

    /**
     * Takes effect on the next getEffectiveProfile call. When abOverrides is set, the override is
     * still returned instead of either profile.
     */
    public void updateProfiles(RouteProfile city, RouteProfile highway) {
        this.cityProfile = city;
        this.highwayProfile = highway;
    }

    /**
     * A non-null profile replaces the mode-based choice in getEffectiveProfile; null restores it.
     * Mode tracking carries on in the background either way.
     */
    public void applyAB(RouteProfile abOverrides) {
        this.abOverrides = abOverrides;
    }

    public String getCurrentConfigMode() { return currentConfigMode.value; }

    @Override
    public void updateRouteContext(RouteStepContext context) {
        this.routeContext = context;
        if (this.navigationStartTime == 0.0) {
            this.navigationStartTime = System.currentTimeMillis() / 1000.0;
        }
        lastRouteUpdateTime = System.currentTimeMillis() / 1000.0;
    }

    /**
     * Starts the new route from a clean raw puck and opens a 3 s window without reroute asks.
     * Speed history, backoff counters, wrong-way and missed-exit state are all kept, so backoff
     * keeps growing across reroutes until a snap.
     */
    public void onRouteChanged() {
        angleDistanceHistory.clear();
        distanceHistory.clear();
        stationaryHistory.clear();
        state = PuckState.RAW;
        candidateState = PuckState.RAW;
        candidateStateStartTime = System.currentTimeMillis() / 1000.0;
        lastRouteUpdateTime = System.currentTimeMillis() / 1000.0;
        postRouteOffRouteCooldownUntil = lastRouteUpdateTime + 3.0;
        initialDistanceAtStart = -1.0;
    }

    /**
     * Returns every timing and history field to its constructed value; the profiles and
     * abOverrides are kept. Because navigationStartTime goes back to 0, the next
     * updateRouteContext restarts the startup window.
     */
    public void resetEngineState() {
        state = PuckState.RAW;
        lastRerouteAsk = 0.0;
        postRouteOffRouteCooldownUntil = 0.0;
        consecutiveFailedReroutes = 0;
        snappedSinceLastReroute = true;
        drStickyUntil = 0.0;
        candidateState = PuckState.RAW;
        candidateStateStartTime = 0.0;
        distanceHistory.clear();
        stationaryHistory.clear();
        wrongWayCandidate = false;
        wrongWayStartTime = 0.0;
        wrongWayRecovering = false;
        wrongWayRecoveryStartTime = 0.0;
        missedExitCandidate = false;
        missedExitStartTime = 0.0;
        lastExitStepId = null;
        startupRerouteHoldActive = false;
        startupRerouteHoldStartTime = 0.0;
        distanceAtHoldStart = 0.0;
        initialDistanceAtStart = -1.0;
        absoluteDistanceObserving = false;
        absoluteDistanceObserveStartTime = 0.0;
        absoluteDistanceAtStart = 0.0;
        junction90HoldActive = false;
        junction90HoldStartTime = 0.0;
        currentConfigMode = OffRouteDecisionEngine$ConfigMode.CITY;
        speedHistory.clear();
        lastConfigSwitchTime = 0.0;
        routeContext = null;
        stepAdjustmentCandidate = 0;
        stepAdjustmentStartTime = 0.0;
        stepAdjustmentHistory.clear();
        lastRouteUpdateTime = 0.0;
        navigationStartTime = 0.0;
        angleDistanceHistory.clear();
    }

    @Override
    public DecisionResult decide(DecisionInput pose, OffRouteMetrics features) {
        if (pose == null) {
            throw new IllegalArgumentException("Pose cannot be null");
        }
        if (features == null) {
            throw new IllegalArgumentException("Features cannot be null");
        }
        // Replacement values: a speed outside 0..200 becomes 0, a non-finite bearing becomes 0,
        // and a non-finite or negative accuracy becomes 10. The caller's DecisionInput is never
        // changed; a new one is built instead.
        DecisionInput sanitizedPose = pose;
        if (Double.isNaN(pose.speed) || Double.isInfinite(pose.speed) || pose.speed < 0.0 || pose.speed > 200.0) {
            sanitizedPose = new DecisionInput(pose.timestamp, pose.location, 0.0, pose.bearing, pose.accuracy, pose.poorSignal);
        }
        if (Double.isNaN(sanitizedPose.bearing) || Double.isInfinite(sanitizedPose.bearing)) {
            sanitizedPose = new DecisionInput(sanitizedPose.timestamp, sanitizedPose.location, sanitizedPose.speed, 0.0, sanitizedPose.accuracy, sanitizedPose.poorSignal);
        }
        if (Double.isNaN(sanitizedPose.accuracy) || Double.isInfinite(sanitizedPose.accuracy) || sanitizedPose.accuracy < 0.0) {
            sanitizedPose = new DecisionInput(sanitizedPose.timestamp, sanitizedPose.location, sanitizedPose.speed, sanitizedPose.bearing, 10.0, sanitizedPose.poorSignal);
        }
        // An unusable distance returns RAW with reason "invalid_features" before any history,
        // timer or state is touched, so the stored state stays as it was for the next fix.
        if (Double.isNaN(features.distance) || Double.isInfinite(features.distance) || features.distance < 0.0) {
            return new DecisionResult(PuckState.RAW, new OffRouteEvent2(features.distance, features.angle, features.progressRate, "invalid_features", false, false, false, false, false, ""), false, false, false, false);
        }

        // Besides choosing the profile, this call appends a speed sample and may switch modes, so
        // it must run exactly once per fix.
        RouteProfile effective = getEffectiveProfile(sanitizedPose);
        double t = System.currentTimeMillis() / 1000.0;

        // Track distance history
        if (!Double.isNaN(features.distance) && !Double.isInfinite(features.distance) && !(features.distance < 0.0) &&
            !Double.isNaN(t) && !Double.isInfinite(t) && !(t <= 0)) {
            distanceHistory.add(new DistanceSample(t, features.distance));
            try {
                Iterator<DistanceSample> iterator = distanceHistory.iterator();
                while (iterator.hasNext()) {
                    DistanceSample item = iterator.next();
                    if (item != null && t - item.first > MAX_HISTORY_DURATION) {
                        iterator.remove();
                    }
                }
            } catch (Exception e) {
                distanceHistory.clear();
            }
            // Secondary cap in case fixes arrive so fast that the 4 s window alone would hold more
            // than 100 entries.
            while (distanceHistory.size() > 100) {
                distanceHistory.remove(0);
            }
        }

        // Update stationarity tracking
        double currentTime = System.currentTimeMillis() / 1000.0;
        // This uses the sanitised speed, so a fix whose speed was rejected counts as slow, at 0,
        // in isStationary.
        stationaryHistory.add(new StationarySample(currentTime, sanitizedPose.speed, sanitizedPose.location.getLatitude(), sanitizedPose.location.getLongitude()));
        // Clean old samples
        List<StationarySample> filteredStationary = new ArrayList<>();
        for (StationarySample sample : stationaryHistory) {
            if (currentTime - sample.timestamp <= STATIONARY_CHECK_WINDOW) {
                filteredStationary.add(sample);
            }
        }
        // After the 2 s filter, at most one oldest sample is dropped per call when more than 10
        // remain.
        stationaryHistory = filteredStationary;
        if (filteredStationary.size() > 10) {
            stationaryHistory.remove(0);
        }

        // Compute distance rate once
        double distanceRate = compute_distance_rate();

        double distance = features.distance;
        double angle = features.angle;
        if (!Double.isNaN(distance) && !Double.isInfinite(distance) && !(distance < 0.0) &&
            !Double.isNaN(angle) && !Double.isInfinite(angle) &&
            !Double.isNaN(t) && !Double.isInfinite(t) && !(t <= 0)) {
            // Samples with a non-finite angle are skipped, so the smoothed angle only reflects
            // valid readings.
            angleDistanceHistory.add(new TripleDouble(t, distance, angle));
            try {
                Iterator<TripleDouble> iterator = angleDistanceHistory.iterator();
                while (iterator.hasNext()) {
                    TripleDouble item = iterator.next();
                    if (item != null && t - item.xComponent > SMOOTHING_WINDOW) {
                        iterator.remove();
                    }
                }
            } catch (Exception e) {
                angleDistanceHistory.clear();
            }
            while (angleDistanceHistory.size() > MAX_SMOOTHING_SAMPLES) {
                angleDistanceHistory.remove(0);
            }
        }
        // Its first value is the smoothed distance and its second the smoothed angle. Both
        // thresholds and state transitions below use these rather than the raw features.
        SmoothedFeatures smoothed = compute_smoothed_bearing();
        // Speed component across the route. For example, an angle of 30 degrees at 10 m/s gives 5
        // m/s.
        double lateral = Math.abs(Math.sin(Math.toRadians(features.angle))) * sanitizedPose.speed;
        // Snap distance that widens with speed. With snapDistanceMeters 10 and
        // snapDistanceSpeedFactor 1.0, a speed of 15 gives 15 m.
        double startupDistanceThreshold = Math.max(effective.snapDistanceMeters, effective.snapDistanceSpeedFactor * sanitizedPose.speed);
        // Target evaluation (allow smoothed distance against dynamic threshold)
        double target = Math.max(effective.unsnapDistanceMeters, effective.unsnapDistanceSpeedFactor * sanitizedPose.speed);
        // Lower bound for dynamicTarget: at least 8 m, or 1.2 times the snap distance when that is
        // larger.
        double N = Math.max(8.0, effective.snapDistanceMeters * 1.2);
        // Progressive threshold shrinks as the smoothed angle grows
        double progressiveThreshold = target * (1.0 - 0.7 * Math.min(1.0, Math.abs(smoothed.second) / 90.0));
        double dynamicTarget = Math.max(N, progressiveThreshold);
        double speedBasedThreshold = speedThreshold(smoothed.second, effective);

        // A single degraded fix keeps the puck snapped for the next 2.5 s. Later degraded fixes
        // extend the window but never shorten it.
        if (sanitizedPose.poorSignal || sanitizedPose.accuracy >= 30.0) {
            drStickyUntil = Math.max(drStickyUntil, t + 2.5);
        }
        // While the window is open, decide returns without running wrong-way detection, the state
        // machine or reroute evaluation. The candidate timers are not touched, and only the state
        // is forced to SNAPPED.
        if (t < drStickyUntil) {
            if (state != PuckState.SNAPPED) state = PuckState.SNAPPED;
            OffRouteEvent2 evt = new OffRouteEvent2(features.distance, features.angle, features.progressRate, "DR sticky", false, false, false, false, false, "");
            return new DecisionResult(state, evt, true, false, missedExitCandidate, wrongWayRecovering);
        }

        // Wrong-way candidacy is cleared whenever a U-turn is the previous, current or next step,
        // and on roundabout, rotary or "roundabout turn" steps while progress is not negative,
        // since heading reversals are expected there.
        if (((System.currentTimeMillis() / 1000.0) < drStickyUntil) ||
            (routeContext != null && ((routeContext.currentStep != null && isUturn2(routeContext.currentStep)) || (routeContext.nextStep != null && isUturn2(routeContext.nextStep)) || (routeContext.previousStep != null && isUturn2(routeContext.previousStep)))) ||
            (routeContext != null && routeContext.currentStep != null && (!TextUtils.isEmpty(routeContext.currentStep.maneuver().type()) && (routeContext.currentStep.maneuver().type().contentEquals("roundabout") || routeContext.currentStep.maneuver().type().contentEquals("rotary") || routeContext.currentStep.maneuver().type().contentEquals("roundabout turn")) && features.progressRate >= 0))) {
            wrongWayCandidate = false;
        } else if (Math.abs(features.angle) >= 150 && features.progressRate <= -effective.wrongWayProgressRate && sanitizedPose.speed >= effective.wrongWayMinSpeed && features.distance <= effective.wrongWayMaxDistanceMeters) {
            if (!wrongWayCandidate) {
                wrongWayCandidate = true;
                wrongWayStartTime = t;
            }
        } else {
            wrongWayCandidate = false;
        }
        // Confirmation is true for a single fix only: the candidate is cleared at once and the
        // engine moves into recovery. A further confirmation needs a new candidate run.
        boolean wrongWayConfirmed = wrongWayCandidate && (t - wrongWayStartTime) >= effective.wrongWayConfirmSeconds;
        if (wrongWayConfirmed) {
            wrongWayCandidate = false;
            wrongWayRecovering = true;
            wrongWayRecoveryStartTime = t;
        }

        // Updates the missed-exit tracking state; a confirmation stays pending for evaluateOffRoute
        if (isMissedExit(effective, t)) missedExitCandidate = true;

        // The recovery time is measured from confirmation, not from the moment the heading came
        // back in line. A driver who realigns late can therefore leave recovery on the first
        // aligned fix.
        if (wrongWayRecovering) {
            if (Math.abs(features.angle) <= 30.0 && features.progressRate >= 0) {
                if ((t - wrongWayRecoveryStartTime) >= effective.wrongWayRecoverySeconds) {
                    wrongWayRecovering = false;
                }
            }
        }
        // Reported in the event only; it does not feed the state machine.
        boolean sharpCurve = Math.abs(features.angle) > 80 && features.distance > effective.snapDistanceMeters;
        // A smoothed distance beyond the angle-dependent hard threshold that is still growing. It
        // forces a reroute ask outside the cooldown even when evaluateOffRoute returns none.
        boolean hardOffroute = smoothed.first > speedBasedThreshold && distanceRate > 0.0;

        PuckState candidate;
        switch (state) {
            case SNAPPED:
                // The SNAPPED branch proposes RAW when any trigger fires. Stationary fixes skip
                // the angle test, and a smoothed distance under 10 m blocks every trigger except
                // critical lateral movement.
                double fatThreshold = effective.unsnapAngleDegrees;
                boolean beyondDynamicTarget = smoothed.first >= dynamicTarget && distanceRate > 0.0;
                boolean isLowSpeed = isStationary(sanitizedPose, distanceRate);
                // Despite its name, this is true when the fix is within 40 m of the maneuver,
                // where larger angles are tolerated.
                boolean velocityOk = features.distanceToManeuver < 40.0;
                boolean veryLowSpeed = smoothed.first < 10.0;

                boolean lateralConditionMet = false;
                if (!isLowSpeed) {
                    double dynamicThreshold = fatThreshold;
                    // Example with unsnapAngleDegrees 45: near a maneuver the threshold becomes
                    // 120; near a maneuver with a smoothed distance under 10 m it becomes 150;
                    // away from a maneuver with a small distance it becomes 90. Accuracy of 20 m
                    // or more lifts any of these to at least 120.
                    if (velocityOk) dynamicThreshold = Math.max(fatThreshold, 120.0);
                    if (veryLowSpeed && velocityOk) dynamicThreshold = 150.0;
                    if (veryLowSpeed && !velocityOk) dynamicThreshold = Math.max(fatThreshold, 90.0);
                    if (sanitizedPose.accuracy >= 20) dynamicThreshold = Math.max(dynamicThreshold, 120.0);
                    lateralConditionMet = Math.abs(smoothed.second) >= dynamicThreshold;
                }

                // Lateral speed only counts when the puck is at least 10 m off the route and
                // accuracy is better than 20 m.
                boolean highSpeedConditionMet = !(veryLowSpeed || sanitizedPose.accuracy >= 20) && lateral >= effective.unsnapLateralSpeed;
                boolean criticalDistanceConditionMet = smoothed.first >= effective.criticalDistanceMeters && sanitizedPose.accuracy < 25;
                boolean deadReckoningMode = smoothed.first < 10;
                // A sharp reversal with progress falling at 2 m/s or more unsnaps even close to
                // the route, provided the vehicle is moving and accuracy is good.
                boolean criticalLateralMovement = Math.abs(smoothed.second) >= 130 && features.progressRate <= -2.0 && sanitizedPose.speed >= 4.0 && sanitizedPose.accuracy < 20;

                if ((criticalLateralMovement && !isLowSpeed) || (!deadReckoningMode && (beyondDynamicTarget || lateralConditionMet || highSpeedConditionMet || criticalDistanceConditionMet))) {
                    candidate = PuckState.RAW;
                } else {
                    candidate = PuckState.SNAPPED;
                }
                break;

            case RAW:
                // The RAW branch proposes SNAPPED when the fix is close, aligned, not drifting
                // sideways and not moving away. The exact tests depend on whether the smoothed
                // distance is at least 15 m.
                boolean progressiveDistanceCondition = smoothed.first <= startupDistanceThreshold;
                boolean progressiveAngularCondition = Math.abs(smoothed.second) <= effective.snapAngleDegrees;
                boolean lowLateralSpeedCondition = lateral <= effective.snapLateralSpeed;
                boolean notMovingAwayCondition = distanceRate <= 0.0;
                boolean hasMinimumSpeedCondition = sanitizedPose.speed >= 2.0;
                boolean highSpeedCondition = sanitizedPose.speed >= effective.highSpeedThreshold;

                boolean conditionsMet;
                if (smoothed.first >= 15.0) {
                    if (highSpeedCondition) {
                        // At high speed the far-range limits widen by 20% in distance and 10% in
                        // angle, and the 2 m/s minimum speed is dropped. For example, a startup
                        // threshold of 15 m becomes 18 m.
                        double highSpeedDistanceThreshold = startupDistanceThreshold * 1.2;
                        double highSpeedAngularThreshold = effective.snapAngleDegrees * 1.1;
                        boolean highSpeedDistanceCondition = smoothed.first <= highSpeedDistanceThreshold;
                        boolean highSpeedAngularCondition = Math.abs(smoothed.second) <= highSpeedAngularThreshold;
                        conditionsMet = highSpeedDistanceCondition && highSpeedAngularCondition && lowLateralSpeedCondition && notMovingAwayCondition;
                    } else {
                        conditionsMet = progressiveDistanceCondition && progressiveAngularCondition && lowLateralSpeedCondition && notMovingAwayCondition && hasMinimumSpeedCondition;
                    }
                } else {
                    // Below 15 m the tolerances are relaxed: 1.5 times the distance, 4 times the
                    // angle, three times the lateral speed (ignored under 5 m), and a slight
                    // outward drift of up to 0.3 m/s.
                    boolean deadReckoningDistanceCondition = smoothed.first <= startupDistanceThreshold * 1.5;
                    boolean deadReckoningAngularCondition = Math.abs(smoothed.second) <= effective.snapAngleDegrees * 4.0;
                    boolean deadReckoningSpeedCondition = distanceRate <= 0.3;
                    boolean deadReckoningLateralCondition = (smoothed.first < 5.0) || (lateral <= effective.snapLateralSpeed * 3.0);
                    conditionsMet = deadReckoningDistanceCondition && deadReckoningAngularCondition && deadReckoningLateralCondition && deadReckoningSpeedCondition;
                }
                candidate = conditionsMet ? PuckState.SNAPPED : PuckState.RAW;
                break;

            default:
                // States other than SNAPPED and RAW are kept as they are.
                candidate = state;
                break;
        }

        // Changing the proposal restarts the hold timer, so alternating proposals never satisfy a
        // hold.
        if (candidate != candidateState) { candidateState = candidate; candidateStateStartTime = t; }
        // A strict snap with half the usual tolerances. Together with the two conditions below, it
        // lets a SNAPPED proposal apply immediately without waiting for the hold.
        boolean coreSnappedCondition = candidate == PuckState.SNAPPED && features.distance <= effective.snapDistanceMeters * 0.5 && Math.abs(features.angle) <= effective.snapAngleDegrees * 0.5 && lateral <= effective.snapLateralSpeed * 0.5 && distanceRate <= 0.0;
        boolean recentRouteUpdate = (t - lastRouteUpdateTime) < 10.0;
        // Within 10 s of a route update, a moving vehicle close to the new route may snap at once
        // with somewhat looser limits.
        boolean recentRouteSnappedCondition = candidate == PuckState.SNAPPED && recentRouteUpdate && features.distance <= effective.snapDistanceMeters * 0.8 && Math.abs(features.angle) <= effective.snapAngleDegrees * 0.7 && lateral <= effective.snapLateralSpeed && sanitizedPose.speed >= 2.0 && distanceRate <= 0.0;
        boolean wrongWayRecoverySnappedCondition = wrongWayRecovering && candidate == PuckState.SNAPPED && features.distance <= effective.snapDistanceMeters && Math.abs(features.angle) <= effective.snapAngleDegrees && features.progressRate >= 0;
        boolean coreConditionsStable = coreSnappedCondition || recentRouteSnappedCondition || wrongWayRecoverySnappedCondition;
        // Hold selection: RAW proposals wait unsnapHoldSeconds; SNAPPED proposals that are not yet
        // stable wait snapHoldSeconds, or wrongWayRecoverySeconds during recovery; any other
        // proposal waits nothing.
        double hold = effective.unsnapHoldSeconds;
        if (candidate == PuckState.SNAPPED && !coreConditionsStable) {
            hold = wrongWayRecovering ? effective.wrongWayRecoverySeconds : effective.snapHoldSeconds;
        } else if (candidate != PuckState.RAW) {
            hold = 0.0;
        }
        // When the proposal equals the current state, keeping the state changes nothing, so the
        // hold only matters for real transitions.
        if (!((t - candidateStateStartTime) >= hold) && !coreConditionsStable) {
            // Candidate not held long enough: keep the current state
            candidate = state;
        } else if (candidate != state && wrongWayRecoverySnappedCondition && candidate == PuckState.SNAPPED) {
            wrongWayRecovering = false;
        }

        // Any snap, held or immediate, counts as reroute success and resets the backoff to its 3 s
        // base.
        if (candidate == PuckState.SNAPPED && !snappedSinceLastReroute) {
            snappedSinceLastReroute = true;
            consecutiveFailedReroutes = 0;
        }

        boolean inCooldown = t < postRouteOffRouteCooldownUntil;
        // Evaluated against the previous state before the new one is applied
        RerouteDecision decision = evaluateOffRoute(sanitizedPose, features, effective, wrongWayConfirmed, hardOffroute, t, distanceRate, lateral);
        state = candidate;

        // "hold" means the applied state matches the latest proposal; otherwise the reason names
        // the proposal still waiting out its hold.
        String reason2 = state == candidateState ? "hold" : ("pending_" + candidateState.getValue());

        // The cooldown applies both to the evaluator's ask and to a hard off-route override,
        // including the cooldown that an accepted ask on this same fix has just extended.
        boolean finalAsk = !inCooldown && (decision.ask || hardOffroute);
        OffRouteEvent2 evt = new OffRouteEvent2(features.distance, features.angle, features.progressRate, reason2, finalAsk, wrongWayConfirmed, sharpCurve, decision.ask, false, "");
        // The same window formula as in evaluateOffRoute, but applied to the newly set state.
        // While the state is RAW the window never counts as passed, so startupHoldActive depends
        // only on the distance exceeding startupRawDistanceMeters.
        boolean pastStartupWindow = (t - navigationStartTime) > 30.0 && state != PuckState.RAW && (state != PuckState.SNAPPED || (t - navigationStartTime) > (effective.startupHoldSeconds + 5.0));
        boolean startupHoldActive = !pastStartupWindow && state == PuckState.RAW && features.distance > effective.startupRawDistanceMeters;
        return new DecisionResult(state, evt, false, startupHoldActive, missedExitCandidate, wrongWayRecovering);
    }

    @Override
    public OffRouteDecisionEngine$StepAdjustmentSuggestion getStepAdjustmentSuggestion(DecisionInput pose, OffRouteMetrics features, RouteProfile config, int currentLegStepIndex) {
     double t = System.currentTimeMillis() / 1000.0;
     // dist takes the progress rate and perp the distance from the route; only their validity is
     // checked here, and the tests below read the features directly.
     double dist = features.progressRate;
     double perp = features.distance;
     double bearing = pose.bearing;
     // An invalid fix is not recorded but still goes through the checks below.
     if (Double.isNaN(dist) || Double.isInfinite(dist) ||
         Double.isNaN(perp) || Double.isInfinite(perp) || perp < 0.0 ||
         Double.isNaN(bearing) || Double.isInfinite(bearing) ||
         Double.isNaN(t) || Double.isInfinite(t) || t <= 0) {
         // invalid inputs are not recorded
     } else {
         stepAdjustmentHistory.add(new DoubleValue(t));
         try {
             Iterator<DoubleValue> iterator = stepAdjustmentHistory.iterator();
             while (iterator.hasNext()) {
                 DoubleValue item = iterator.next();
                 if (item != null && t - item.value > 6.0) {
                     iterator.remove();
                 }
             }
         } catch (Exception e) {
             stepAdjustmentHistory.clear();
         }
         while (stepAdjustmentHistory.size() > MAX_STEP_HISTORY) {
             stepAdjustmentHistory.remove(0);
         }
     }
     double routeUpdateAge = t - lastRouteUpdateTime;
     // Within 5 s of a route update or route change, no adjustment is proposed.
     if (routeUpdateAge < STEP_CALIBRATION_COOLDOWN_AFTER_REROUTE) {
         return OffRouteDecisionEngine$StepAdjustmentSuggestion.MAINTAIN;
     }
     // Only fixes with accuracy of 45 m or better and speed between 2 and 50 m/s are considered.
     boolean goodAccuracy = pose.accuracy <= 45.0;
     boolean reasonableSpeed = pose.speed >= 2.0 && pose.speed <= 50.0;
     if (!goodAccuracy || !reasonableSpeed) return OffRouteDecisionEngine$StepAdjustmentSuggestion.MAINTAIN;
     if (routeContext == null) return OffRouteDecisionEngine$StepAdjustmentSuggestion.MAINTAIN;
     LegStep currentStep = routeContext.currentStep;
     if (currentStep == null || currentStep.geometry() == null) return OffRouteDecisionEngine$StepAdjustmentSuggestion.MAINTAIN;

     double minCrossDistance = perp;
     LegStep nextStep = routeContext.nextStep;
     if (nextStep == null || nextStep.geometry() == null) return OffRouteDecisionEngine$StepAdjustmentSuggestion.MAINTAIN;

     // Point.fromLngLat takes longitude first.
     Point position = Point.fromLngLat(pose.location.getLongitude(), pose.location.getLatitude());
     double trueDistToNext = MeasurementUtils.userTrueDistanceFromStep(position, nextStep, currentLegStepIndex);
     double nextBearingBefore = getBearingBefore(nextStep);
     // Folds the heading difference into 0..180. For example, a heading of 350 against a step
     // bearing of 10 gives 340, which folds to 20.
     double bearingDiff = Math.abs(pose.bearing - nextBearingBefore) % 360;
     if (bearingDiff > 180) bearingDiff = 360 - bearingDiff;

     int selectedAction = 0;
     double selectedConfidence = 0.0;

     // Advance check against the next step
     if (isUturn2(nextStep)) {
         double bearingAfter = nextStep.maneuver() != null && nextStep.maneuver().bearingAfter() != null ? nextStep.maneuver().bearingAfter() : nextBearingBefore;
         double afterBearingDiff = Math.abs(pose.bearing - bearingAfter) % 360;
         if (afterBearingDiff > 180) afterBearingDiff = 360 - afterBearingDiff;
         boolean veryCloseToNext = trueDistToNext < 20.0;
         boolean movingForward = features.progressRate > 2.0;
         boolean goingWrongDirection = afterBearingDiff < 120;
         if (veryCloseToNext && movingForward && goingWrongDirection) {
             // Example: an exit-bearing difference of 30 and a distance of 10 m give 0.75 and 0.5,
             // so confidence is 0.5 + 0.1875 + 0.075 = 0.7625, which is above 0.6, so advance.
             double perpConfidence = Math.max(0.0, 1.0 - (afterBearingDiff / 120.0));
             double distConfidence = Math.max(0.0, 1.0 - (trueDistToNext / 20.0));
             selectedConfidence = 0.5 + (perpConfidence * 0.25) + (distConfidence * 0.15);
             if (selectedConfidence > 0.6) {
                 selectedAction = 1;
             }
         }
     } else {
         // For an ordinary next step, the position must be over 15 m from the current step, within
         // 12 m of the next step, aligned within 45 degrees, and progressing at more than 2.
         if (minCrossDistance > 15.0 && trueDistToNext < 12.0 && bearingDiff < 45.0 && features.progressRate > 2.0) {
             double crossDistConfidence = Math.min(1.0, minCrossDistance / 20.0);
             double distToStepConfidence = Math.max(0.0, 1.0 - (trueDistToNext / 15.0));
             double bearingConfidence = Math.max(0.0, 1.0 - (bearingDiff / 45.0));
             double movingAwayConfidence = 0.9;
             // Because the factors multiply, only near-perfect fixes pass. For example, a cross
             // distance of 20, a step distance of 3 and a bearing difference of 9 give 0.8 * 0.8 *
             // 1.0 * 0.9 = 0.576, which is below 0.6.
             selectedConfidence = bearingConfidence * (distToStepConfidence * crossDistConfidence) * movingAwayConfidence;
             if (selectedConfidence > 0.6) {
                 selectedAction = 1;
             }
         }
     }

     // Rollback check against the previous step
     previousStepCheck:
     {
         LegStep previousStep = routeContext.previousStep;
         if (previousStep != null && previousStep.geometry() != null) {
             double distToPrevious = MeasurementUtils.userTrueDistanceFromStep(position, previousStep, currentLegStepIndex);
             boolean currentIsUturn = isUturn2(currentStep);
             boolean previousIsUturn = isUturn2(previousStep);
             double previousBearing = getBearingBefore(previousStep);
             // The previous step's exit bearing is preferred over its entry bearing when
             // available.
             if (previousStep.maneuver() != null && previousStep.maneuver().bearingAfter() != null) {
                 previousBearing = previousStep.maneuver().bearingAfter();
             }
             double previousBearingDiff = Math.abs(pose.bearing - previousBearing) % 360;
             if (previousBearingDiff > 180) previousBearingDiff = 360 - previousBearingDiff;
             if (previousIsUturn) {
                 double previousBearingBefore = getBearingBefore(previousStep);
                 double beforeBearingDiff = Math.abs(pose.bearing - previousBearingBefore) % 360;
                 if (beforeBearingDiff > 180) beforeBearingDiff = 360 - beforeBearingDiff;
                 // After a U-turn previous step, rollback is only considered while the heading is
                 // within 45 degrees of that step's entry bearing.
                 if (beforeBearingDiff > 45) break previousStepCheck;
             }
             boolean movingBackward = features.progressRate < -3.0;
             boolean perpDistTrigger = perp > 15.0;
             boolean closeToPrevious = distToPrevious < 12.0;
             double bearingLimit = previousIsUturn ? 45.0 : 60.0;
             boolean bearingToPrevious = previousBearingDiff < bearingLimit;
             if (movingBackward && perpDistTrigger && closeToPrevious) {
                 double perpDistConfidence = Math.min(1.0, perp / 20.0);
                 double distToPreviousConfidence = Math.max(0.0, 1.0 - (distToPrevious / 15.0));
                 double absDistDiff = Math.min(1.0, Math.abs(features.progressRate) / 5.0);
                 // Out of bearing range, a fixed 0.3 is used instead of 0. Example: a difference
                 // of 30 within a 60 limit scores 0.5.
                 double bearingToPreviousConfidence = bearingToPrevious ? Math.max(0.0, 1.0 - (previousBearingDiff / bearingLimit)) : 0.3;
                 // Weights progress speed at 0.3, closeness to the previous step at 0.4 and
                 // distance from the route at 0.3. Example: progress -5, 3 m from the previous
                 // step and 20 m off route give 0.3 + 0.32 + 0.3 = 0.92.
                 double baseConfidence = (absDistDiff * 0.3) + ((distToPreviousConfidence * 0.4) + (perpDistConfidence * 0.3));
                 if (!previousIsUturn && !currentIsUturn) {
                     selectedConfidence = baseConfidence * 0.7 + bearingToPreviousConfidence * 0.3;
                 } else {
                     double adjustedBearingConfidence = bearingToPreviousConfidence * 0.5 + baseConfidence * 0.5;
                     if (currentIsUturn) {
                         double currentBearing = getBearingBefore(currentStep);
                         if (currentStep.maneuver() != null && currentStep.maneuver().bearingAfter() != null) {
                             currentBearing = currentStep.maneuver().bearingAfter();
                         }
                         double currentBearingDiff = Math.abs(pose.bearing - currentBearing) % 360;
                         if (currentBearingDiff > 180) currentBearingDiff = 360 - currentBearingDiff;
                         // When the current step is a U-turn and the heading still matches its
                         // exit, the bearing confidence is halved, making a rollback less likely.
                         if (currentBearingDiff < 45) adjustedBearingConfidence *= 0.5;
                     }
                     selectedConfidence = adjustedBearingConfidence;
                 }
                 // U-turn cases need more than 0.75 and others more than 0.65, both above the 0.6
                 // gate applied later.
                 double minConfidenceRequired = previousIsUturn || currentIsUturn ? 0.75 : 0.65;
                 if (selectedConfidence > minConfidenceRequired) {
                     selectedAction = -1;
                 }
             }
         }
     }

     // A new action, including a switch back to none, only restarts the timer. Nothing is returned
     // on the fix where the choice changes.
     if (selectedAction != stepAdjustmentCandidate) {
         stepAdjustmentCandidate = selectedAction;
         stepAdjustmentStartTime = t;
         return OffRouteDecisionEngine$StepAdjustmentSuggestion.MAINTAIN;
     }
     if ((t - stepAdjustmentStartTime) >= STEP_CALIBRATION_WINDOW && selectedConfidence > 0.6) {
         // Clearing the candidate after firing means the same adjustment needs a full new window
         // before it can be suggested again.
         stepAdjustmentCandidate = 0;
         stepAdjustmentStartTime = 0.0;
         switch (selectedAction) {
             // The confidence is stored on the shared enum constant and stays there until the next
             // suggestion overwrites it.
             case -1: { OffRouteDecisionEngine$StepAdjustmentSuggestion s = OffRouteDecisionEngine$StepAdjustmentSuggestion.ROLLBACK; s.confidence = selectedConfidence; return s; }
             case 1: { OffRouteDecisionEngine$StepAdjustmentSuggestion s = OffRouteDecisionEngine$StepAdjustmentSuggestion.ADVANCE; s.confidence = selectedConfidence; return s; }
             default: return OffRouteDecisionEngine$StepAdjustmentSuggestion.MAINTAIN;
         }
     }
     return OffRouteDecisionEngine$StepAdjustmentSuggestion.MAINTAIN;
    }

    @Override
    public RouteProfile getCurrentProfile() { return currentConfigMode == OffRouteDecisionEngine$ConfigMode.HIGHWAY ? highwayProfile : cityProfile; }

    /**
     * Returns the same instance that updateRouteContext stored.
     */
    public RouteStepContext getRouteContextForStepCalibration() { return routeContext; }

    /**
     * Reads the existing speed history without adding a sample, so calling it does not affect
     * decide.
     */
    public String getCurrentSpeedPattern() { RouteProfile profile = currentConfigMode == OffRouteDecisionEngine$ConfigMode.HIGHWAY ? highwayProfile : cityProfile; return detectSpeedPattern(profile).value; }

    /**
     * Returns 0.5 before any speed sample exists; otherwise it returns the confidence carried by
     * the constant that suggestConfig returns.
     */
    public double getCurrentConfigConfidence() { if (speedHistory.isEmpty()) return 0.5; double currentTime = System.currentTimeMillis(); LatLng defaultLocation = new LatLng(0.0, 0.0); double smoothedSpeed = computeAverageSpeed(); System.currentTimeMillis(); return suggestConfig().confidence; }

    /**
     * The circle is shown during the dead-reckoning sticky window or when accuracy is worse than
     * 21 m.
     */
    public boolean shouldShowAccuracyCircle(DecisionInput pose, RouteProfile config) { boolean inDrStickyWindow = (System.currentTimeMillis() / 1000.0) < drStickyUntil; boolean highEvaluatedAccuracy = pose.accuracy > 21.0; return inDrStickyWindow || highEvaluatedAccuracy; }

    public boolean shouldShowDashedRoute(DecisionInput pose, RouteProfile config) { boolean inDrStickyWindow = (System.currentTimeMillis() / 1000.0) < drStickyUntil; return inDrStickyWindow; }

    /**
     * Returns the latest raw sample when fewer than three exist. Otherwise it takes a weighted
     * mean where each weight is max(0.1, (1 - age / 4) * (i + 1) / n), favouring samples that are
     * both recent and late in the list. Angles are averaged linearly, so readings of opposite sign
     * pull the result toward 0.
     */
    public final SmoothedFeatures compute_smoothed_bearing() {
        if (angleDistanceHistory.isEmpty()) return new SmoothedFeatures(0.0, 0.0);
        if (angleDistanceHistory.size() < 3) { TripleDouble latest = angleDistanceHistory.get(angleDistanceHistory.size() - 1); return new SmoothedFeatures(latest.yComponent, latest.zComponent); }
        double weightedDistance = 0.0, weightedAngle = 0.0, totalWeight = 0.0;
        double currentTime = System.currentTimeMillis() / 1000.0;
        for (int i = 0; i < angleDistanceHistory.size(); i++) {
            TripleDouble sample = angleDistanceHistory.get(i);
            double age = currentTime - sample.xComponent;
            double timeWeight = 1.0 - (age / SMOOTHING_WINDOW);
            // Example with three samples aged 2, 1 and 0 s: time weights 0.5, 0.75 and 1.0 times
            // index weights 1/3, 2/3 and 1 give 0.167, 0.5 and 1.0, so the newest sample carries
            // over half the weight.
            double indexWeight = (double) (i + 1) / angleDistanceHistory.size();
            double weight = Math.max(0.1, timeWeight * indexWeight);
            weightedDistance += sample.yComponent * weight;
            weightedAngle += sample.zComponent * weight;
            totalWeight += weight;
        }
        if (totalWeight <= 0) {
            if (!angleDistanceHistory.isEmpty()) { TripleDouble latest = angleDistanceHistory.get(angleDistanceHistory.size() - 1); return new SmoothedFeatures(latest.yComponent, latest.zComponent); }
            return new SmoothedFeatures(0.0, 0.0);
        }
        return new SmoothedFeatures(weightedDistance / totalWeight, weightedAngle / totalWeight);
    }

    /**
     * Averages the rate between each pair of neighbouring samples, skipping pairs less than 0.01 s
     * apart. For example, (0 s, 20 m), (1 s, 22 m) and (2 s, 25 m) give rates 2 and 3, for a mean
     * of 2.5 m/s. Fewer than two samples give 0.
     */
    public final double compute_distance_rate() {
        if (distanceHistory.size() < 2) return 0.0;
        ArrayList<DistanceSample> historySnapshot = new ArrayList<>(distanceHistory);
        if (historySnapshot.size() < 2) return 0.0;
        try {
            double totalRate = 0.0; int validSamples = 0;
            for (int i = 1; i < historySnapshot.size(); i++) {
                DistanceSample cur = historySnapshot.get(i);
                DistanceSample prev = historySnapshot.get(i - 1);
                if (cur != null && prev != null) {
                    double dt = cur.first - prev.first;
                    if (dt > 0.01) { double rate = (cur.second - prev.second) / dt; totalRate += rate; validSamples++; }
                }
            }
            return validSamples > 0 ? totalRate / validSamples : 0.0;
        } catch (IndexOutOfBoundsException e) { return 0.0; }
    }

    /**
     * With fewer than three samples, stationary means speed below 0.5. Otherwise at least 70% of
     * the samples in the 2 s window must be slow, the first and last positions must be under 1.5 m
     * apart, and the current fix must be slow or the distance rate must stay within ±0.3. For
     * example, 3 slow samples out of 4 give a ratio of 0.75.
     */
    public final boolean isStationary(DecisionInput pose, double distanceRate) {
        boolean currentlySlow = pose.speed < 0.5;
        if (stationaryHistory.size() < MIN_STATIONARY_SAMPLES) return currentlySlow;
        int slowCount = 0;
        for (StationarySample s : stationaryHistory) { if (s.speed < 0.5) slowCount++; }
        double slowRatio = (double) slowCount / stationaryHistory.size();
        boolean generallySlow = slowRatio >= 0.7;
        StationarySample first = stationaryHistory.get(0);
        StationarySample last = stationaryHistory.get(stationaryHistory.size() - 1);
        double timeDiff = last.timestamp - first.timestamp;
        // simple haversine
        double R = 6371000.0; double dLat = Math.toRadians(last.latitude - first.latitude); double dLon = Math.toRadians(last.longitude - first.longitude);
        double lat1 = Math.toRadians(first.latitude); double lat2 = Math.toRadians(last.latitude);
        double a = Math.sin(dLat/2)*Math.sin(dLat/2) + Math.cos(lat1)*Math.cos(lat2)*Math.sin(dLon/2)*Math.sin(dLon/2);
        double c = 2*Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); double distance = R*c;
        boolean lowPositionVariance = distance < 1.5;
        boolean lowDistanceVariance = Math.abs(distanceRate) < 0.3;
        return lowPositionVariance && generallySlow && (currentlySlow || lowDistanceVariance);
    }

    /**
     * Plain mean of all samples in the 10 s window, and 0 when empty.
     */
    public final double computeAverageSpeed() { if (speedHistory.isEmpty()) return 0.0; double sum = 0.0; for (SpeedSample rec : speedHistory) sum += rec.second; return sum / speedHistory.size(); }

    /**
     * Compares the first and last of the five most recent samples and needs both a change of more
     * than 3 and a change of more than 25% of the first speed, which is floored at 1. Example: 15
     * to 20 is a change of 5 and a ratio of 0.33, which is ACCELERATING, or ENTERING_HIGHWAY in
     * CITY mode when the 10 s average exceeds 19.4.
     */
    public final OffRouteDecisionEngine$SpeedPattern detectSpeedPattern(RouteProfile config) {
        if (speedHistory.size() < 5) return OffRouteDecisionEngine$SpeedPattern.STABLE;
        ArrayList<SpeedSample> recentSpeeds = new ArrayList<>(); int startIndex = Math.max(0, speedHistory.size() - 5);
        for (int i = startIndex; i < speedHistory.size(); i++) recentSpeeds.add(speedHistory.get(i));
        if (recentSpeeds.isEmpty()) return OffRouteDecisionEngine$SpeedPattern.STABLE;
        double firstSpeed = recentSpeeds.get(0).second; double lastSpeed = recentSpeeds.get(recentSpeeds.size() - 1).second;
        double averageSpeed = computeAverageSpeed(); double change = lastSpeed - firstSpeed; double absChange = Math.abs(change);
        double ratio = absChange / Math.max(firstSpeed, 1.0);
        boolean isAccelerating = change > ACCELERATION_THRESHOLD; boolean isDecelerating = change < -ACCELERATION_THRESHOLD; boolean isSignificantChange = ratio > 0.25;
        if (isAccelerating && isSignificantChange) {
            if (currentConfigMode == OffRouteDecisionEngine$ConfigMode.CITY) {
                double threshold = 19.4;
                if (averageSpeed > threshold) return OffRouteDecisionEngine$SpeedPattern.ENTERING_HIGHWAY;
            }
            return OffRouteDecisionEngine$SpeedPattern.ACCELERATING;
        }
        if (isDecelerating && isSignificantChange) {
            if (currentConfigMode == OffRouteDecisionEngine$ConfigMode.HIGHWAY) {
                double city = 18.1;
                double hwy = 19.4;
                // Any average below 18.1 is also below 19.4, so in HIGHWAY mode a significant
                // slowdown with an average under 19.4 is reported as LEAVING_HIGHWAY.
                if (averageSpeed < city || averageSpeed < hwy) return OffRouteDecisionEngine$SpeedPattern.LEAVING_HIGHWAY;
            }
            return OffRouteDecisionEngine$SpeedPattern.DECELERATING;
        }
        return OffRouteDecisionEngine$SpeedPattern.STABLE;
    }

    /**
     * Returns whether to ask for a reroute and why. Before the startup window has passed it runs
     * the drift checks; afterwards the first matching cause wins in this order: missed exit, hard
     * off-route, wrong way, stationarity, perpendicular junction. Every ask then goes through the
     * backoff gate at the end.
     */
    public final RerouteDecision evaluateOffRoute(DecisionInput pose, OffRouteMetrics features, RouteProfile config, boolean wrongWayConfirmed, boolean hardOffroute, double t, double distanceRate, double lateral) {
        boolean ask = false; String reason = "";
        if (t < postRouteOffRouteCooldownUntil) return new RerouteDecision(false, "post_route_cooldown");
        // Requires more than 30 s since navigation started and a previous state that is not RAW. A
        // SNAPPED state additionally needs startupHoldSeconds + 5 s, so a puck that stays RAW
        // always uses the startup branch.
        boolean pastStartupWindow = (t - navigationStartTime) > 30.0 && state != PuckState.RAW && (state != PuckState.SNAPPED || (t - navigationStartTime) > (config.startupHoldSeconds + 5.0));
        if (pastStartupWindow) {
            // A confirmed missed exit is returned only once, because isMissedExit clears the
            // candidate when it returns true.
            if (isMissedExit(config, t)) { ask = true; reason = "missed_exit_confirmed"; }
            else if (hardOffroute) {
                double st = speedThreshold(compute_smoothed_bearing().second, config);
                boolean distanceIncreasing = distanceRate > 0.1; boolean distanceDecreasing = distanceRate < -0.2; boolean distanceStable = !distanceIncreasing && !distanceDecreasing;
                // Distance growing faster than 0.1 m/s at a speed of at least 1 asks straight
                // away. In the band from -0.2 to 0.1 an ask also needs a lateral speed above 3 and
                // a fix that is not stationary. Distance shrinking faster than 0.2 never asks
                // here.
                if (distanceIncreasing) { if (pose.speed >= 1.0) { ask = true; reason = "hardOffroute_clearly_moving_away"; } }
                else if (distanceStable) { boolean isStationaryHere = isStationary(pose, distanceRate); boolean highLateralSpeed = lateral > 3.0; if (highLateralSpeed && !isStationaryHere) { ask = true; reason = "hardOffroute_high_lateral_speed"; } }
            } else if (wrongWayConfirmed) { ask = true; reason = "wrongWay"; }
            else if (isStationary(pose, distanceRate)) { if (junction90HoldActive) junction90HoldActive = false; }
            else if (Math.abs(features.angle) > 80 && features.distance > config.snapDistanceMeters && state == PuckState.SNAPPED) {
                // An angle above 80 degrees beyond the snap distance, with the previous state
                // SNAPPED, asks after 2.5 s without interruption. Any fix that does not qualify
                // resets the timer.
                if (!junction90HoldActive) { junction90HoldActive = true; junction90HoldStartTime = t; }
                else if ((t - junction90HoldStartTime) >= 2.5) { junction90HoldActive = false; ask = true; reason = "junction90_short_hold_confirmed"; }
            } else { if (junction90HoldActive) junction90HoldActive = false; }
        } else {
            double currentDistanceRate = compute_distance_rate();
            double elapsedTime = t - navigationStartTime;
            // The baseline is captured once, on the first call after startupHoldSeconds. Until
            // then it stays at -1.
            if (initialDistanceAtStart < 0 && elapsedTime >= config.startupHoldSeconds) initialDistanceAtStart = features.distance;
            // During startupHoldSeconds no ask is made and any drift hold is cleared.
            boolean shouldHold = elapsedTime < config.startupHoldSeconds; boolean askReroute = false; boolean reroutingConditionMet = false;
            if (!shouldHold) {
                double smoothedAngle = compute_smoothed_bearing().second; double st = speedThreshold(smoothedAngle, config);
                double distanceMovedAway = (initialDistanceAtStart >= 0) ? (features.distance - initialDistanceAtStart) : 0.0;
                double speedMs = pose.speed; int approachingSpeedThreshold = 3; int accuracyThreshold = 30;
                int distanceToleranceMeters = 10; double movingAwayRateThreshold = 0.5;
                // Both flags test outward movement: the distance must grow at 0.5 m/s or more, and
                // at 2 m/s or more the drift counts as strong and shortens the hold.
                boolean isStrongDrift = currentDistanceRate >= 2.0; boolean isApproaching = currentDistanceRate >= movingAwayRateThreshold;
                boolean hasSufficientSpeed = speedMs >= approachingSpeedThreshold; boolean hasGoodAccuracy = pose.accuracy <= accuracyThreshold;
                // The fix must be at or beyond the angle-dependent hard threshold from
                // speedThreshold.
                double distanceFromThreshold = features.distance - st; boolean distanceInRange = distanceFromThreshold >= 0;
                // The drift hold starts on the first qualifying fix and is dropped on any fix that
                // fails, so the conditions must hold without a break.
                if (isApproaching && hasSufficientSpeed && distanceInRange) { if (!startupRerouteHoldActive) { startupRerouteHoldActive = true; startupRerouteHoldStartTime = t; distanceAtHoldStart = features.distance; } }
                else { if (startupRerouteHoldActive) { startupRerouteHoldActive = false; startupRerouteHoldStartTime = 0.0; distanceAtHoldStart = 0.0; } }
                if (startupRerouteHoldActive) {
                    double holdDuration = t - startupRerouteHoldStartTime; double distanceMoved = features.distance - distanceAtHoldStart;
                    // 2.1 s for strong drift, otherwise 3 s.
                    double requiredHoldSeconds = isStrongDrift ? 3.0 * 0.7 : 3.0;
                    boolean holdFor3Seconds = holdDuration >= requiredHoldSeconds; boolean hasMovedReasonableDistance = distanceMoved >= distanceToleranceMeters;
                    // Besides the hold time, the distance must have grown by at least 10 m since
                    // the hold began, and accuracy must be 30 m or better.
                    reroutingConditionMet = holdFor3Seconds && hasMovedReasonableDistance && isApproaching && hasSufficientSpeed && hasGoodAccuracy;
                }
                // At or beyond absoluteDistanceMeters this path replaces the drift-hold result.
                // The first moving, non-approaching fix starts an observation, and the ask fires
                // once the distance has grown another 10 m. Slowing below 3 m/s or closing in on
                // the route ends the observation.
                if (features.distance >= config.absoluteDistanceMeters) {
                    double movingSpeedThreshold = 3.0;
                    if (speedMs < movingSpeedThreshold) { absoluteDistanceObserving = false; askReroute = false; }
                    else if (currentDistanceRate < 0.0) { absoluteDistanceObserving = false; askReroute = false; }
                    else {
                        if (!absoluteDistanceObserving) { absoluteDistanceObserving = true; absoluteDistanceObserveStartTime = t; absoluteDistanceAtStart = features.distance; askReroute = false; }
                        else {
                            double distanceSinceObservationStart = features.distance - absoluteDistanceAtStart;
                            boolean hasMovedMinimumDistance = distanceSinceObservationStart >= 10.0;
                            if (hasMovedMinimumDistance) { absoluteDistanceObserving = false; askReroute = true; }
                            else askReroute = false;
                        }
                    }
                } else {
                    if (absoluteDistanceObserving) absoluteDistanceObserving = false;
                    // Below the absolute distance, the drift-hold result decides.
                    askReroute = reroutingConditionMet;
                }
            } else {
                askReroute = false; startupRerouteHoldActive = false; startupRerouteHoldStartTime = 0.0; distanceAtHoldStart = 0.0;
            }
            if (askReroute) { ask = true; reason = "start_drifting_hold_confirmed"; }
        }
        if (ask) {
            // Backoff is 3 * 2^failures seconds, capped at 120. With 0 failures the gap is 3 s,
            // with 1 it is 6 s and with 2 it is 12 s.
            double backoffSecs = Math.min(MAX_REROUTE_BACKOFF_SECONDS, 3.0 * Math.pow(2.0, Math.min(consecutiveFailedReroutes, MAX_REROUTE_BACKOFF_STEPS)));
            double elapsedSinceLastReroute = t - lastRerouteAsk; double requiredElapsed = backoffSecs;
            // Because lastRerouteAsk starts at 0, the first ask is always accepted and is not
            // counted as a failure.
            if (elapsedSinceLastReroute >= requiredElapsed) {
                if (!snappedSinceLastReroute && lastRerouteAsk > 0) consecutiveFailedReroutes++;
                // The failure count is raised before the new backoff is computed. Example: a
                // second unanswered ask raises failures to 1, so the cooldown becomes 6 s and the
                // next ask must wait 6 s.
                snappedSinceLastReroute = false; lastRerouteAsk = t; double applyBackoff = Math.min(MAX_REROUTE_BACKOFF_SECONDS, 3.0 * Math.pow(2.0, Math.min(consecutiveFailedReroutes, MAX_REROUTE_BACKOFF_STEPS)));
                postRouteOffRouteCooldownUntil = Math.max(postRouteOffRouteCooldownUntil, t + applyBackoff);
            } else ask = false;
        }
        return new RerouteDecision(ask, reason);
    }

    /**
     * Identifies steps by their geometry string. Reaching a new off-ramp step remembers it and
     * clears any candidate. If the remembered step is later current without being an off-ramp, a
     * candidate starts and is confirmed after missedExitConfirmSeconds. The candidate is kept
     * across later steps until it is confirmed or a new off-ramp step appears.
     */
    public final boolean isMissedExit(RouteProfile config, double now) {
        if (routeContext == null) return false; LegStep currentStep = routeContext.currentStep; if (currentStep == null || currentStep.maneuver() == null) return false;
        // lastExitStepId starts as null, so no step matches until an off-ramp has been seen.
        boolean isOffRamp = "off ramp".equals(currentStep.maneuver().type()); boolean isLastExitStep = currentStep.geometry() != null && currentStep.geometry().equals(lastExitStepId);
        if (isOffRamp && !isLastExitStep) { lastExitStepId = currentStep.geometry(); missedExitCandidate = false; return false; }
        if (isLastExitStep && !isOffRamp) { if (!missedExitCandidate) { missedExitCandidate = true; missedExitStartTime = now; } }
        if (missedExitCandidate) {
            // A confirmation returns true once and clears the candidate, so each missed exit
            // produces at most one true result.
            if (now - missedExitStartTime >= config.missedExitConfirmSeconds) { missedExitCandidate = false; return true; }
        }
        return false;
    }

    /**
     * True only when the maneuver modifier is exactly "uturn".
     */
    public static boolean isUturn2(LegStep step) { if (step.maneuver().modifier() != null && step.maneuver().modifier().equals("uturn")) { return true; } else { return false; } }
    /**
     * Returns 0 when the step, its maneuver or its entry bearing is missing, which callers then
     * treat as a real bearing of 0.
     */
    public static double getBearingBefore(LegStep step) { if (step == null || step.maneuver() == null) { return 0.0; } Double bearingBefore = 0.0; return (bearingBefore = step.maneuver().bearingBefore()) != null ? bearingBefore : 0.0; }

    /**
     * Scores highway against city from the current step's maneuver type, the 10 s average speed,
     * the speed pattern and how steady the speed is. A mode is suggested only when its share of
     * the total score exceeds 0.75. Whenever only one side scores at all, its share is 1.0.
     */
    public final OffRouteDecisionEngine$ConfigSuggestion suggestConfig() {
        double currentSpeed = computeAverageSpeed();
        RouteProfile currentConfig = getCurrentProfile();
        OffRouteDecisionEngine$SpeedPattern speedPattern = detectSpeedPattern(currentConfig);
        OffRouteDecisionEngine$RouteTypeHint routeHint;
        if (routeContext == null) routeHint = OffRouteDecisionEngine$RouteTypeHint.UNCERTAIN;
        else if (routeContext.currentStep == null) routeHint = OffRouteDecisionEngine$RouteTypeHint.UNCERTAIN;
        else {
            String upcomingType = routeContext.currentStep.maneuver().type();
            switch (upcomingType == null ? "" : upcomingType) {
                // Only the maneuver type of the current step is used. Ramp types favour highway,
                // roundabout and U-turn favour city, and everything else gives no hint.
                case "on ramp": case "off ramp": routeHint = OffRouteDecisionEngine$RouteTypeHint.HIGHWAY; break;
                case "roundabout": case "uturn": routeHint = OffRouteDecisionEngine$RouteTypeHint.CITY; break;
                case "left": case "right": routeHint = OffRouteDecisionEngine$RouteTypeHint.UNCERTAIN; break;
                default: routeHint = OffRouteDecisionEngine$RouteTypeHint.UNCERTAIN; break;
            }
        }
        double highwayScore = 0.0; double cityScore = 0.0;
        switch (routeHint) {
            case HIGHWAY: highwayScore += 4.0; break;
            case CITY: cityScore += 4.0; break;
            default: break;
        }
        double v = currentSpeed;
        // Example: an average of 27 with a STABLE pattern and a stability of 0.9 scores 3.5 + 1.0
        // + 2.5 = 7 for highway and 0 for city, so HIGHWAY at confidence 1.0. An average between
        // 16.7 and 19.4 with middling stability and no hint scores nothing and returns UNCHANGED.
        if (v >= 25.0) highwayScore += 3.5;
        else if (v >= 22.2) highwayScore += 2.0;
        else if (v >= 19.4) highwayScore += 0.5;
        else if (v <= 13.9) cityScore += 3.0;
        else if (v <= 16.7) cityScore += 1.5;
        switch (speedPattern) {
            case ENTERING_HIGHWAY: if (v > 19.4) highwayScore += 2.0; break;
            case LEAVING_HIGHWAY: if (v < 18.1) cityScore += 2.0; break;
            case STABLE: if (v >= 25.0) highwayScore += 1.0; else if (v <= 13.9) cityScore += 1.0; break;
            default: break;
        }
        double speedStability = 0.0;
        if (speedHistory.size() >= 5) {
            // Stability is 1 - standard deviation / average, clamped to 0..1. For example, an
            // average of 20 with a deviation of 2 gives 0.9. Fewer than five samples count as 0.5.
            double avgSpeed = computeAverageSpeed(); double v2 = 0.0; for (SpeedSample rec : speedHistory) v2 += Math.pow(rec.second - avgSpeed, 2); v2 /= speedHistory.size(); double stdDev = Math.sqrt(v2);
            speedStability = Math.min(1.0, Math.max(0.0, 1.0 - (stdDev / Math.max(avgSpeed, 1.0))));
        } else speedStability = 0.5;
        // Steady speed above 19.4 adds 2.5 to highway, and steady speed at or below that adds to
        // city. Erratic speed, below 0.3, adds 2 to city.
        if (speedStability > 0.8) { if (v > 19.4) highwayScore += 2.5; else if (v <= 18.1) cityScore += 1.5; else cityScore += 1.0; }
        else if (speedStability < 0.3) { cityScore += 2.0; }
        double totalScore = highwayScore + cityScore;
        if (totalScore <= 0) return OffRouteDecisionEngine$ConfigSuggestion.UNCHANGED;
        double highwayConfidence = highwayScore / totalScore; double cityConfidence = cityScore / totalScore;
        double minConfidenceThreshold = 0.75;
        if (highwayConfidence > minConfidenceThreshold && highwayConfidence > cityConfidence) { OffRouteDecisionEngine$ConfigSuggestion s = OffRouteDecisionEngine$ConfigSuggestion.HIGHWAY; s.confidence = highwayConfidence; return s; }
        else if (cityConfidence > minConfidenceThreshold && cityConfidence > highwayConfidence) { OffRouteDecisionEngine$ConfigSuggestion s = OffRouteDecisionEngine$ConfigSuggestion.CITY; s.confidence = cityConfidence; return s; }
        return OffRouteDecisionEngine$ConfigSuggestion.UNCHANGED;
    }

    /**
     * Records a speed sample when the speed lies in 0..200 and trims the history to 10 s and 20
     * samples. It then switches mode only from the opposite mode, at a confidence above 0.75, and
     * no sooner than 20 s after the previous switch.
     */
    public RouteProfile getEffectiveProfile(DecisionInput pose) {
        double currentTime = System.currentTimeMillis() / 1000.0;
        if (!Double.isNaN(pose.speed) && !Double.isInfinite(pose.speed) && !(pose.speed < 0) && !(pose.speed > 200) &&
            !Double.isNaN(currentTime) && !Double.isInfinite(currentTime) && !(currentTime <= 0)) {
            speedHistory.add(new SpeedSample(currentTime, pose.speed));
            try {
                Iterator<SpeedSample> iterator = speedHistory.iterator();
                while (iterator.hasNext()) {
                    SpeedSample item = iterator.next();
                    if (item != null && currentTime - item.first > SPEED_SAMPLE_WINDOW) {
                        iterator.remove();
                    }
                }
            } catch (Exception e) {
                speedHistory.clear();
            }
            while (speedHistory.size() > MAX_SPEED_SAMPLES) {
                speedHistory.remove(0);
            }
        }
        OffRouteDecisionEngine$ConfigSuggestion suggestion = suggestConfig();
        OffRouteDecisionEngine$ConfigMode targetMode = currentConfigMode;
        boolean shouldSwitch = false;
        switch (suggestion) {
            case HIGHWAY:
                if (currentConfigMode == OffRouteDecisionEngine$ConfigMode.CITY && suggestion.confidence > 0.75) {
                    targetMode = OffRouteDecisionEngine$ConfigMode.HIGHWAY;
                    shouldSwitch = true;
                }
                break;
            case CITY:
                if (currentConfigMode == OffRouteDecisionEngine$ConfigMode.HIGHWAY && suggestion.confidence > 0.75) {
                    targetMode = OffRouteDecisionEngine$ConfigMode.CITY;
                    shouldSwitch = true;
                }
                break;
            case UNCHANGED: default: break;
        }
        // A suggestion made during the 20 s cooldown is dropped, not queued; it must still hold
        // when the cooldown ends.
        if (shouldSwitch && (currentTime - lastConfigSwitchTime) >= CONFIG_SWITCH_COOLDOWN) {
            currentConfigMode = targetMode;
            lastConfigSwitchTime = currentTime;
        }
        RouteProfile selected = currentConfigMode == OffRouteDecisionEngine$ConfigMode.HIGHWAY ? highwayProfile : cityProfile;
        // The override wins over both profiles, while mode switching above still runs, so removing
        // the override resumes from the current mode.
        if (abOverrides != null) selected = abOverrides;
        return selected;
    }

    public NavigationState detectState(Location currentLocation, double currentSpeed, NavProgress progress){
        return null;
    }

    @Override
    public void resetMovingAwayFromManeuverCounter() {

    }
}
