/*
 * Decides on every location tick whether the navigation puck is drawn snapped to the route or at
 * its raw position, and whether to ask for a reroute. decide() is the entry point. It picks a city
 * or highway RegionProfile from a rolling speed history, then records distance, angle and
 * stationarity samples in short time-windowed lists. It smooths those samples into trends and runs
 * a debounced RAW/SNAPPED state machine. Reroute requests come from several detectors (startup
 * drift, missed exit, hard off-route, wrong way, near-90° junction), gated by an exponential
 * backoff and a post-route cooldown. All timing uses wall-clock seconds from
 * System.currentTimeMillis. All memory lives in instance fields, so one engine follows one
 * navigation session, and updateRouteContext must supply a route before the step-based checks can
 * fire.
 */
package ai.garvevel.navigation.core.offroute;

import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.geometry.LatLng;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.utils.MeasurementUtils;

import android.annotation.SuppressLint;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Decision engine for puck snapping and reroute requests.
 */
public class OffRouteDecisionEngine extends OffRoute implements RouteChangeAwareOffRoute {

    /**
     * Upper bound on the backed-off reroute interval; with the multiplier capped at 2^6 = 64, a 3
     * s profile interval would give 192 s and is clipped to 120 s.
     */
    private static final double MAX_REROUTE_BACKOFF_SECONDS = 120.0;

    /**
     * Caps the exponent used by currentRerouteMinInterval, so the multiplier never exceeds 64
     * however many reroutes fail in a row.
     */
    private static final int MAX_REROUTE_BACKOFF_STEPS = 6;

    /**
     * Age limit for distanceHistory samples that feed calculateDistanceTrend; older samples are
     * pruned on every update.
     */
    private static final double MAX_HISTORY_DURATION = 4.0; // seconds

    /**
     * Minimum time between city/highway mode switches; lastConfigSwitchTime starts at 0, so the
     * first switch is never held back by it.
     */
    private static final double CONFIG_SWITCH_COOLDOWN = 20.0; // seconds

    /**
     * Speed samples older than this, measured from the newest sample, are dropped before
     * averaging.
     */
    private static final double SPEED_SAMPLE_WINDOW = 10.0; // seconds

    private static final double ACCELERATION_THRESHOLD = 3.0; // m/s

    /**
     * Hard cap applied after age pruning, so a burst of fast ticks cannot grow the list without
     * limit.
     */
    private static final int MAX_SPEED_SAMPLES = 20; // maximum number of samples

    /**
     * stepAdjustmentHistory keeps samples for twice this window (6 s), not for the window itself.
     */
    private static final double STEP_CALIBRATION_WINDOW = 3.0; // seconds

    /**
     * Also caps stationaryHistory, not only the step history.
     */
    private static final int MAX_STEP_HISTORY = 10; // maximum number of samples

    /**
     * For this long after any route context update, getStepAdjustmentSuggestion returns MAINTAIN,
     * while it still records samples.
     */
    private static final double STEP_CALIBRATION_COOLDOWN_AFTER_REROUTE = 5.0; // seconds

    /**
     * Age limit for angle/distance samples, and also the denominator of the linear time decay in
     * calculateSmoothedMetrics.
     */
    private static final double SMOOTHING_WINDOW = 4.0; // seconds

    private static final int MAX_SMOOTHING_SAMPLES = 15; // maximum number of samples

    /**
     * stationaryHistory keeps only samples from the last 2 s.
     */
    private static final double STATIONARY_CHECK_WINDOW = 2.0; // seconds

    /**
     * Below this many samples, isVehicleStationary falls back to the instantaneous speed alone.
     */
    private static final int MIN_STATIONARY_SAMPLES = 3; // minimum samples

    /**
     * Minimum speed for the "clearly moving away" reroute path; a vehicle drifting away below 1
     * m/s does not trigger it.
     */
    private static final double REROUTE_MIN_SPEED_THRESHOLD = 1.0; // 1 m/s

    /**
     * Distance trends above this (m/s of distance growth) count as moving away; trends between
     * -0.2 and 0.1 count as neutral.
     */
    private static final double REROUTE_MOVING_AWAY_THRESHOLD = 0.1; // positive distance trend

    /**
     * Trends below this count as a clear approach, and a clear approach suppresses the hard
     * off-route reroute for that tick.
     */
    private static final double REROUTE_STRONG_APPROACHING_THRESHOLD = -0.2; // negative distance trend


    /**
     * Puck state reported to callers; written at the end of decide, or forced to SNAPPED while
     * dead-reckoning is sticky.
     */
    private PuckState state;
    /**
     * Wall-clock seconds of the last accepted reroute ask; 0 means none yet, which keeps the first
     * ask from counting as a failure.
     */
    private double lastRerouteAsk;
    /**
     * Reroute asks are suppressed until this time; it is extended by accepted asks and by
     * onRouteChanged.
     */
    private double postRouteOffRouteCooldownUntil;
    /**
     * Number of reroute asks accepted in a row with no snap in between; used as the backoff
     * exponent and reset on any snap.
     */
    private int consecutiveFailedReroutes;
    /**
     * Cleared when a reroute is asked and set again on the next snap; an ask made while it is
     * still false counts as a failed reroute.
     */
    private boolean snappedSinceLastReroute;
    /**
     * While the current time is before this, decide returns SNAPPED early with the "DR sticky"
     * reason; each DR or poor-accuracy tick pushes it 2.5 s ahead.
     */
    private double drStickyUntil;
    private RouteCtx routeContext;
    /**
     * When non-null, this profile replaces the mode-selected one in getEffectiveProfile.
     */
    private RegionProfile abOverrides;

    private RegionProfile cityProfile;

    private RegionProfile highwayProfile;
    /**
     * Most recent undebounced target state and the time it first appeared; the real state follows
     * only after the debounce time has passed.
     */
    private PuckState candidateState;
    private double candidateStateStartTime;
    /**
     * Time-stamped route distances (≤4 s, ≤100 samples) used to compute the signed distance trend.
     */
    private List<DistanceHistory> distanceHistory;
    private List<StationaryCheckSample> stationaryHistory;

    /**
     * Wrong-way debounce: a candidate must persist for tOffWrongway before it is confirmed, and
     * confirmation moves it into a recovering phase.
     */
    private boolean wrongWayCandidate;
    private double wrongWayStartTime;
    private boolean wrongWayRecovering;
    private double wrongWayRecoveryStartTime;

    /**
     * Missed-exit tracking; lastExitStepId holds the geometry string of the last "off ramp" step
     * seen, not a numeric id.
     */
    private boolean missedExitCandidate;
    private double missedExitStartTime;
    private String lastExitStepId;

    /**
     * Startup hold window: when it opened and the distance at that moment, so the later growth in
     * distance can be measured.
     */
    private boolean startupRerouteHoldActive;
    private double startupRerouteHoldStartTime;
    private double distanceAtHoldStart;

    /**
     * Second startup path for very large distances; it watches for a further 10 m of growth from
     * absoluteDistanceAtStart.
     */
    private boolean absoluteDistanceObserving;
    private double absoluteDistanceObserveStartTime;
    private double absoluteDistanceAtStart;
    /**
     * Set once, by the first updateRouteContext; 0 means not started, which makes elapsed-time
     * checks see a very large elapsed time.
     */
    private double navigationStartTime;
    /**
     * Route distance captured once the start grace period ends; -1 means not captured yet.
     */
    private double initialDistanceAtStart;

    /**
     * A short hold before a near-90° deviation from a snapped puck may trigger a reroute.
     */
    private boolean junction90HoldActive;
    private double junction90HoldStartTime;

    /**
     * Selects between cityProfile and highwayProfile; changed only by applyConfigSuggestion,
     * subject to the switch cooldown.
     */
    private ConfigMode currentConfigMode;
    private List<SpeedHistory> speedHistory;
    private double lastConfigSwitchTime;
    /**
     * Step adjustment direction under confirmation (1 advance, -1 rollback, 0 none) and when that
     * direction first appeared.
     */
    private int stepAdjustmentCandidate;
    private double stepAdjustmentStartTime;
    private List<StepHistory> stepAdjustmentHistory;
    /**
     * Wall-clock time of the last route context update or route change; gates the step calibration
     * cooldown and the recent-update snap shortcut.
     */
    private double lastRouteUpdateTime;
    /**
     * Time-stamped distance and angle pairs smoothed into the metrics that drive state decisions
     * and dynamic thresholds.
     */
    private List<AngleDistanceHistory> angleDistanceHistory;

    /**
     * Starts in RAW and city mode, with snappedSinceLastReroute set so that the first reroute ask
     * is not counted as a failure.
     */
    public OffRouteDecisionEngine(RegionProfile cityProfile, RegionProfile highwayProfile) {
        state = PuckState.RAW;
        candidateState = PuckState.RAW;
        postRouteOffRouteCooldownUntil = 0.0;
        candidateStateStartTime = 0.0;
        snappedSinceLastReroute = true;
        drStickyUntil = 0.0;
        distanceHistory = new ArrayList<>();
        stationaryHistory = new ArrayList<>();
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
        absoluteDistanceObserving = false;
        absoluteDistanceObserveStartTime = 0.0;
        absoluteDistanceAtStart = 0.0;
        navigationStartTime = 0.0;
        initialDistanceAtStart = -1.0;
        junction90HoldActive = false;
        junction90HoldStartTime = 0.0;
        currentConfigMode = ConfigMode.CITY;
        speedHistory = new ArrayList<>();
        lastConfigSwitchTime = 0.0;
        stepAdjustmentCandidate = 0;
        stepAdjustmentStartTime = 0;
        stepAdjustmentHistory = new ArrayList<>();
        lastRouteUpdateTime = 0.0;
        routeContext = null;
        angleDistanceHistory = new ArrayList<>();
        this.cityProfile = cityProfile;

        this.highwayProfile = highwayProfile;
    }


    /**
     * Appends one speed sample at the given wall-clock time (the parameter name notwithstanding)
     * and prunes samples older than 10 s, then trims the oldest past 20. Non-finite, negative or
     * over-200 m/s speeds and non-positive times are ignored. At 1 Hz, samples at t-10 through t
     * survive, because only ages strictly greater than 10 s are removed.
     */
    private void updateSpeedHistory(double speed, double dt) {
        if (Double.isNaN(speed) || Double.isInfinite(speed) || speed < 0 || speed > 200) return;
        if (Double.isNaN(dt) || Double.isInfinite(dt) || dt <= 0) return;
        speedHistory.add(new SpeedHistory(dt, speed));

        try {
            Iterator<SpeedHistory> iterator = speedHistory.iterator();
            while (iterator.hasNext()) {
                SpeedHistory old = iterator.next();
                if (old != null && dt - old.time > SPEED_SAMPLE_WINDOW) {
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            // On any failure during pruning the list is emptied, including the sample just added,
            // and averaging restarts from nothing.
            speedHistory.clear();
        }
        while (speedHistory.size() > MAX_SPEED_SAMPLES) {
            speedHistory.remove(0);
        }
    }

    /**
     * Scores city against highway from three sources: the route maneuver hint (+4), average speed
     * and speed pattern, and speed stability. Each side's confidence is its share of the total
     * score. A switch is suggested only when a share exceeds 0.75. For example, highway 4 + 3.5 +
     * 2.5 = 10 against city 0 gives HIGHWAY at 1.0, while highway 2 against city 1 gives 0.67 and
     * returns UNCHANGED.
     */
    private ConfigSuggestion smartConfigSuggestion(Pose pose, double dt) {
        // 计算平均速度
        double avgSpeed = calculateAverageSpeed();
        // 分析速度模式
        SpeedPattern speedPattern = detectSpeedPattern(getCurrentProfile());
        // 分析路线类型（简化版）
        RouteTypeHint routeHint = detectRouteTypeFromContext();

        ConfigScore scores = new ConfigScore(0.0, 0.0);
        switch (routeHint) {
            case HIGHWAY -> scores.highwayScore += 4.0;
            case CITY -> scores.cityScore += 4.0;
        }
        scores.add(analyzeSpeedForConfig(avgSpeed, speedPattern, getCurrentProfile()));
        scores.add(analyzeStabilityForConfig(calculateSpeedStability(), avgSpeed, getCurrentProfile()));

        double totalScore = scores.highwayScore + scores.cityScore;
        // No score on either side, e.g. a mid-range speed, middling stability and an uncertain
        // hint, leaves nothing to divide, so the mode is kept.
        if (totalScore <= 0) {
            return ConfigSuggestion.UNCHANGED;
        }
        double cityConfidence = scores.cityScore / totalScore;
        double highwayConfidence = scores.highwayScore / totalScore;
        if (highwayConfidence > 0.75 && highwayConfidence > cityConfidence) {
            return ConfigSuggestion.highway(highwayConfidence);
        } else if (cityConfidence > 0.75 && cityConfidence > highwayConfidence) {
            return ConfigSuggestion.city(cityConfidence);
        }
        return ConfigSuggestion.UNCHANGED;
    }

    /**
     * Maps the current step's maneuver type string to a hint; only ramps point to highway and only
     * roundabouts or "uturn" types point to city.
     */
    private RouteTypeHint detectRouteTypeFromContext() {
        if (routeContext == null) {
            return RouteTypeHint.UNCERTAIN;
        }
        LegStep currentStep = routeContext.getCurrentStep();
        if (currentStep == null) {
            return RouteTypeHint.UNCERTAIN;
        }
        switch (currentStep.maneuver().type() == null ? "" : currentStep.maneuver().type()) {
            case "on ramp":
            case "off ramp":
                return RouteTypeHint.HIGHWAY;
            case "roundabout":
            case "uturn":
                return RouteTypeHint.CITY;
            case "left":
            case "right":
            default:
                return RouteTypeHint.UNCERTAIN;
        }
    }

    /**
     * Speed tiers are checked top-down and the first match wins, so the profile's vHighwayStable
     * is expected to lie above vHighwayEnter. Speeds between the city tiers and vHighwayEnter
     * score nothing here. A pattern bonus is then added; for example 27 m/s with a STABLE pattern
     * gives highway 3.5 + 1.0 = 4.5. ENTERING_HIGHWAY scores like ACCELERATING, and LEAVING_HIGHWAY
     * adds no pattern bonus.
     */
    private ConfigScore analyzeSpeedForConfig(double avgSpeed, SpeedPattern pattern, RegionProfile profile) {
        ConfigScore scores = new ConfigScore(0,0);
        double highwaySpeed = 25.0;// 90 km/h
        double citySpeed = 13.9; // 50 km/h
        if (avgSpeed >= highwaySpeed) {
            scores.highwayScore += 3.5;
        } else if (avgSpeed >= profile.vHighwayStable) {
            scores.highwayScore += 2.0;
        } else if (avgSpeed >= profile.vHighwayEnter) {
            scores.highwayScore += 0.5;
        } else if (avgSpeed <= citySpeed) {
            scores.cityScore += 3.0;
        } else if (avgSpeed <= profile.vCityStable) {
            scores.cityScore += 1.5;
        }

        // 速度模式
        switch (pattern) {
            case ENTERING_HIGHWAY:
            case ACCELERATING:
                if (avgSpeed > profile.vHighwayEnter) {
                    scores.highwayScore += 2.0;
                }
                break;
            case DECELERATING:
                if (avgSpeed < profile.vCityDecel) {
                    scores.cityScore += 2.0;
                }
                break;
            case STABLE:
                if (avgSpeed >= highwaySpeed) {
                    scores.highwayScore += 1.0;
                } else if (avgSpeed <= citySpeed) {
                    scores.cityScore += 1.0;
                }
                break;
        }

        return scores;
    }

    /**
     * Very steady speed (stability > 0.8) leans toward highway only above vHighwayEnter and
     * otherwise toward city. Erratic speed (< 0.3) leans toward city, and the range in between
     * adds nothing.
     */
    private ConfigScore analyzeStabilityForConfig(double stability, double avgSpeed, RegionProfile profile) {
        ConfigScore scores = new ConfigScore(0,0);

        if (stability > 0.8) { // 很稳定
            if (avgSpeed > profile.vHighwayEnter) {
                scores.highwayScore += 2.5;
            } else if (avgSpeed <= profile.vCityDecel) {
                scores.cityScore += 1.5;
            } else {
                scores.cityScore += 1.0;
            }
        } else if (stability < 0.3) {
            scores.cityScore += 2.0;
        }

        return scores;
    }

    /**
     * Plain mean over the retained window; 0 when empty, which then scores as city speed.
     */
    private double calculateAverageSpeed() {
        if (speedHistory.isEmpty()) {
            return 0.0;
        }
        double sum = 0;
        for (SpeedHistory sample : speedHistory) {
            sum += sample.speed;
        }
        return sum / speedHistory.size();
    }

    /**
     * Returns 1 minus the coefficient of variation, clamped to [0, 1]; fewer than 5 samples give a
     * neutral 0.5. With a mean of 20 m/s and a standard deviation of 2, the result is 0.9.
     * Dividing by at least 1 keeps crawling speeds from producing huge ratios: a mean of 0.5 with
     * a deviation of 0.5 gives 0.5.
     */
    private double calculateSpeedStability() {
        if (speedHistory.size() < 5) return 0.5;
        double avg = calculateAverageSpeed();
        double variance = 0;
        for (SpeedHistory sample : speedHistory) {
            variance += Math.pow(sample.speed - avg, 2);
        }
        double stdDev = Math.sqrt(variance / speedHistory.size());
        return Math.min(1.0, Math.max(0.0, 1.0 - stdDev / Math.max(avg, 1.0)));
    }

    /**
     * Compares the first and last of the five newest samples. A change counts only if it exceeds 3
     * m/s in absolute terms and 25% of the first speed (with a floor of 1). For example 10 → 14
     * m/s is a change of 4 at 40%, so ACCELERATING, while 20 → 24 is only 20% and stays STABLE.
     * The entering and leaving labels also need the current mode and the whole-window average.
     */
    private SpeedPattern detectSpeedPattern(RegionProfile profile) {
        if (speedHistory.size() < 5) {
            return SpeedPattern.STABLE;
        }
        List<SpeedHistory> recent = new ArrayList<>();
        int start = Math.max(0, speedHistory.size() - 5);
        for (int i = start; i < speedHistory.size(); i++) {
            recent.add(speedHistory.get(i));
        }

        if (recent.isEmpty()) {
            return SpeedPattern.STABLE;
        }

        double firstSpeed = recent.get(0).speed;
        double lastSpeed = recent.get(recent.size() - 1).speed;
        double avg = calculateAverageSpeed();

        double speedDelta = lastSpeed - firstSpeed;
        double speedRelative = Math.abs(speedDelta) / Math.max(firstSpeed, 1.0);

        boolean accelerating = speedDelta > 3.0;
        boolean decelerating = speedDelta < -3.0;
        boolean significant = speedRelative > 0.25;

        if (accelerating && significant) {
            if (currentConfigMode == ConfigMode.CITY && avg > profile.vHighwayEnter) {
                return SpeedPattern.ENTERING_HIGHWAY;
            }
            return SpeedPattern.ACCELERATING;
        } else if (decelerating && significant) {
            if (currentConfigMode == ConfigMode.HIGHWAY && (avg < profile.vCityDecel || avg < profile.vHighwayEnter)) {
                return SpeedPattern.LEAVING_HIGHWAY;
            }
            return SpeedPattern.DECELERATING;
        }
        return SpeedPattern.STABLE;
    }

    /**
     * Records sdot, distance and heading for the step calibration helpers; any non-finite value, a
     * negative distance or a non-positive time discards the sample.
     */
    private void updateStepCalibrationHistory(double stepSdot, double distance, double heading, double dt) {
        if (Double.isNaN(stepSdot) || Double.isInfinite(stepSdot)) return;
        if (Double.isNaN(distance) || Double.isInfinite(distance) || distance < 0) return;
        if (Double.isNaN(heading) || Double.isInfinite(heading)) return;
        if (Double.isNaN(dt) || Double.isInfinite(dt) || dt <= 0) return;

        stepAdjustmentHistory.add(new StepHistory(dt, stepSdot, distance, heading));

        try {
            Iterator<StepHistory> iterator = stepAdjustmentHistory.iterator();
            while (iterator.hasNext()) {
                StepHistory old = iterator.next();
                if (old != null && dt - old.time > STEP_CALIBRATION_WINDOW * 2) {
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

    /**
     * Looks at the last five step samples. Forward consistency is the share with sdot > 0 times
     * min(1, mean forward sdot / 5). Backward consistency counts only sdot < -2, so small negative
     * jitter does not count as reversing. For example, 4 of 5 forward samples with a mean of 2.5
     * m/s give 0.8 × 0.5 = 0.4.
     */
    private MovementConsistency analyzeMovementConsistency() {
        if (stepAdjustmentHistory.size() < 3) {
            return new MovementConsistency(0.0, 0.0);
        }

        List<StepHistory> recent = new ArrayList<>();
        int start = Math.max(0, stepAdjustmentHistory.size() - 5);
        try {
            for (int i = start; i < stepAdjustmentHistory.size(); i++) {
                StepHistory step = stepAdjustmentHistory.get(i);
                if (step != null) {
                    recent.add(step);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            return new MovementConsistency(0.0, 0.0);
        }

        if (recent.isEmpty()) {
            return new MovementConsistency(0.0, 0.0);
        }

        List<StepHistory> forwardSteps = new ArrayList<>();
        for (StepHistory step : recent) {
            if (step.sdot > 0.0) {
                forwardSteps.add(step);
            }
        }
        double forwardRatio = (double) forwardSteps.size() / recent.size();
        double avgForwardSdot = 0.0;
        if (!forwardSteps.isEmpty()) {
            for (StepHistory step : forwardSteps) {
                avgForwardSdot += step.sdot;
            }
            avgForwardSdot /= (double) forwardSteps.size();
        }
        double forwardConsistency = forwardRatio * Math.min(1.0, avgForwardSdot / 5.0);

        List<StepHistory> backwardSteps = new ArrayList<>();
        for (StepHistory step : recent) {
            if (step.sdot < -2.0) {
                backwardSteps.add(step);
            }
        }
        double backwardRatio = (double) backwardSteps.size() / recent.size();
        double avgBackwardSdot = 0.0;
        if (!backwardSteps.isEmpty()) {
            for (StepHistory step : backwardSteps) {
                avgBackwardSdot += Math.abs(step.sdot);
            }
            avgBackwardSdot /= (double) backwardSteps.size();
        }
        double backwardConsistency = backwardRatio * Math.min(1.0, avgBackwardSdot / 5.0);

        return new MovementConsistency(forwardConsistency, backwardConsistency);
    }

    /**
     * Averages two scores in [0, 1]: the spread of the last three recorded headings, and the
     * agreement between the sign of sdot and cos(theta), clipped at 0. With sdot > 0, theta = 60°
     * (cos 0.5) and a stability of 0.9, the result is 0.7. Too little data gives 0.5.
     */
    private double verifyHeadingConsistency(Pose pose, DecisionFeatures featureInfo) {
        if (stepAdjustmentHistory.size() < 2) return 0.5;

        List<Double> headingDiffs = new ArrayList<>();
        int start = Math.max(0, stepAdjustmentHistory.size() - 3);
        try {
            for (int i = start; i < stepAdjustmentHistory.size(); i++) {
                StepHistory step = stepAdjustmentHistory.get(i);
                if (step != null && !Double.isNaN(step.heading) && !Double.isInfinite(step.heading)) {
                    headingDiffs.add(step.heading);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            return 0.5;
        }

        if (headingDiffs.isEmpty()) return 0.5;

        double headingStability = calculateHeadingStability(headingDiffs);
        double currentDirection = featureInfo.sdot > 0 ? 1 : -1;
        double expectedDirection = Math.cos(Math.toRadians(featureInfo.theta));

        double directionConsistency = Math.max(0.0, currentDirection * expectedDirection);

        return (headingStability + directionConsistency) / 2.0;
    }

    /**
     * Returns 1 minus the population standard deviation of the headings divided by 180, floored at
     * 0; nulls and non-finite values are skipped, and fewer than two valid values give 0.5.
     */
    private double calculateHeadingStability(List<Double> headingDiffs) {
        if (headingDiffs == null || headingDiffs.size() < 2) return 0.5;

        List<Double> validHeadings = new ArrayList<>();
        for (Double heading : headingDiffs) {
            if (heading != null && !Double.isNaN(heading) && !Double.isInfinite(heading)) {
                validHeadings.add(heading);
            }
        }

        if (validHeadings.size() < 2) return 0.5;

        double avg = 0;
        for (Double heading : validHeadings) {
            avg += heading;
        }
        avg /= validHeadings.size();

        double variance = 0;
        for (Double heading : validHeadings) {
            variance += Math.pow(heading - avg, 2);
        }

        return validHeadings.size() > 0 ?
                Math.max(0.0, 1.0 - Math.sqrt(variance / validHeadings.size()) / 180.0) : 0.5;
    }

    /**
     * The detach distance starts at max(dOff, kOff × speed) and shrinks by up to 70% as |theta|
     * approaches 90°, so sharp deviations detach sooner. It is floored at max(8, 1.2 × dOn) so
     * that it stays above the attach distance. With dOff = 30, kOff × speed = 20, theta = 45° and
     * dOn = 10: 30 × 0.65 = 19.5, which is above the floor of 12.
     */
    private double calculateDynamicDOff(double thetaDeg, RegionProfile profile, double speedMps) {
        double baseDOff = Math.max(profile.dOff, profile.kOff * speedMps);
        double thetaFactor = Math.min(1.0, Math.abs(thetaDeg) / 90.0);
        double dynamicFactor = 1.0 - (thetaFactor * 0.7);
        double adjustedDOff = baseDOff * dynamicFactor;
        double minDOff = Math.max(8.0, profile.dOn * 1.2);
        return Math.max(minDOff, adjustedDOff);
    }

    /**
     * The reroute distance shrinks by up to 60% as |theta| approaches 120°, with a floor of
     * max(15, 1.5 × dOn). A trigger of 50 at theta 60° gives 50 × 0.7 = 35; at 180° it gives 20,
     * still above a floor of 15 when dOn is 10.
     */
    private double calculateDynamicRerouteTrigger(double thetaDeg, RegionProfile profile) {
        double baseTrigger = profile.dRerouteStartTrig;
        double thetaFactor = Math.min(1.0, Math.abs(thetaDeg) / 120.0);
        double dynamicFactor = 1.0 - (thetaFactor * 0.6);
        double adjustedTrigger = baseTrigger * dynamicFactor;
        double minTrigger = Math.max(15.0, profile.dOn * 1.5);
        return Math.max(minTrigger, adjustedTrigger);
    }

    /**
     * True for the first 30 s, whenever the puck is RAW, or while SNAPPED within startGracePeriod
     * + 5 s. A RAW puck therefore always sends reroute checks down the startup path.
     */
    private boolean isInStartupPhase(double dt, RegionProfile profile) {
        double elapsedSinceStart = dt - navigationStartTime;
        if (elapsedSinceStart <= 30.0) {
            return true;
        }
        if (state == PuckState.RAW) {
            return true;
        }
        if (state == PuckState.SNAPPED && elapsedSinceStart <= profile.startGracePeriod + 5.0) {
            return true;
        }
        return false;
    }

    /**
     * Mean of the per-interval rates of distance change in m/s across the ≤4 s history; intervals
     * of 0.01 s or less are skipped to avoid dividing by near-zero time. Distances of 10, 12 and
     * 15 m at 0, 1 and 2 s give rates of 2 and 3, so a trend of 2.5. The history is copied first
     * and the loop works on the copy.
     */
    private double calculateDistanceTrend() {
        if (distanceHistory.size() < 2) {
            return 0.0;
        }
        List<DistanceHistory> safeHistory = new ArrayList<>(distanceHistory);
        if (safeHistory.size() < 2) {
            return 0.0;
        }
        double totalTrend = 0.0;
        int validSamples = 0;
        try {
            for (int i = 1; i < safeHistory.size(); i++) {
                DistanceHistory current = safeHistory.get(i);
                DistanceHistory previous = safeHistory.get(i - 1);

                if (current != null && previous != null) {
                    double dt = current.time - previous.time;
                    if (dt > 0.01) { // 增加最小时间间隔检查
                        double trend = (current.distance - previous.distance) / dt;
                        totalTrend += trend;
                        validSamples++;
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            return 0.0;
        }
        return validSamples > 0 ? totalTrend / validSamples : 0.0;
    }
    /**
     * Reads its own clock rather than the tick time, keeps samples from the last 2 s, and drops
     * one oldest sample if more than 10 remain.
     */
    private void updateStationaryHistory(Pose pose) {
        double time = System.currentTimeMillis() / 1000.0;
        stationaryHistory.add(new StationaryCheckSample(time, pose.speed, pose.coord.getLatitude(), pose.coord.getLongitude()));
        List<StationaryCheckSample> validSamples = new ArrayList<>();
        for (StationaryCheckSample sample : stationaryHistory) {
            if (time - sample.time <= STATIONARY_CHECK_WINDOW) {
                validSamples.add(sample);
            }
        }
        stationaryHistory = validSamples;
        if (stationaryHistory.size() > MAX_STEP_HISTORY) {
            stationaryHistory.remove(0);
        }
    }
    /**
     * With fewer than 3 samples, only speed < 0.5 m/s counts. Otherwise the vehicle is stationary
     * when at least 70% of samples are below 0.5 m/s, the first-to-last displacement is under 1.5
     * m, and it is either slow right now or its distance trend is within ±0.3 m/s. For example, 3
     * slow samples out of 4 give 0.75, which passes the ratio test.
     */
    private boolean isVehicleStationary(Pose pose, double distanceTrend) {
        boolean instantStationary = pose.speed < 0.5;
        if (stationaryHistory.size() < MIN_STATIONARY_SAMPLES) {
            return instantStationary;
        }
        int stationaryCount = 0;
        for (StationaryCheckSample sample : stationaryHistory) {
            if (sample.speed < 0.5) {
                stationaryCount++;
            }
        }
        double stationaryRatio = (double) stationaryCount / stationaryHistory.size();
        boolean mostlyStationary = stationaryRatio >= 0.7;
        StationaryCheckSample first = stationaryHistory.get(0);
        StationaryCheckSample last = stationaryHistory.get(stationaryHistory.size() - 1);
        double timeWindow = last.time - first.time;
        double distanceMoved = calculateHaversineDistance(first.lat, first.lng, last.lat, last.lng);
        boolean positionStable = distanceMoved < 1.5;
        boolean distanceStable = Math.abs(distanceTrend) < 0.3;
        return positionStable && mostlyStationary && (instantStationary || distanceStable);
    }
    /**
     * Great-circle distance in meters on a sphere of radius 6,371 km; a latitude step of 0.00001°
     * is about 1.1 m.
     */
    private double calculateHaversineDistance(double lat1, double lng1, double lat2, double lng2) {
        final double R = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }

    /**
     * Returns nothing during DR sticky, near a planned U-turn on the previous, current or upcoming
     * step, or inside a roundabout while progress is still forward. Otherwise heading, backward
     * travel, speed, z-stability and distance gates must all hold at once. decide then requires
     * this result to persist for tOffWrongway before confirming it.
     */
    private boolean detectWrongWay(Pose pose, DecisionFeatures featureInfo, RegionProfile profile) {
        if (System.currentTimeMillis() / 1000.0 < drStickyUntil) {
            return false;
        }
        if (isPlannedUTurn()) {
            return false;
        }
        boolean inRoundabout = isInRoundabout();
        if (inRoundabout && featureInfo.sdot >= 0) {
            return false;
        }

        boolean headingAgainst = Math.abs(featureInfo.theta) >= profile.thetaWrongOn;
        boolean travelAgainst = featureInfo.sdot <= -profile.sDotGate;
        boolean speedOk = pose.speed >= profile.vWrongGate;
        boolean zStable = featureInfo.zOK;
        boolean distanceOk = featureInfo.distance <= profile.dWrongGate;
        return headingAgainst && travelAgainst && speedOk && zStable && distanceOk;
    }
    /**
     * A U-turn maneuver on any of the three neighbouring steps counts as planned, so legitimate
     * turnarounds are not flagged as wrong way.
     */
    private boolean isPlannedUTurn() {
        if (routeContext == null) {
            return false;
        }
        LegStep currentStep = routeContext.getCurrentStep();
        if (currentStep != null && isUturn(currentStep)) {
            return true;
        }
        LegStep upcomingStep = routeContext.getUpcomingStep();
        if (upcomingStep != null && isUturn(upcomingStep)) {
            return true;
        }
        LegStep preStep = routeContext.getPreStep();
        if (preStep != null && isUturn(preStep)) {
            return true;
        }
        return false;
    }
    /**
     * Checks the maneuver modifier, not the type, for the exact string "uturn".
     */
    private boolean isUturn(LegStep step) {
        return step.maneuver().modifier() != null && step.maneuver().modifier().equals("uturn");
    }

    /**
     * Exact matches only; a null or empty type is never a roundabout.
     */
    private boolean isRoundaboutStep(String type) {
        if (TextUtils.isEmpty(type)) return false;
        return type.contentEquals("roundabout") || type.contentEquals("rotary") || type.contentEquals("roundabout turn");
    }

    private boolean isInRoundabout() {
        if (routeContext == null) return false;
        LegStep current = routeContext.getCurrentStep();
        if (current != null && isRoundaboutStep(current.maneuver().type())) {
            return true;
        }
        return false;
    }
    /**
     * Falls back to "unknown" when there is no route or no current step.
     */
    private String getCurrentManeuverType() {
        if (routeContext == null) {
            return "unknown";
        }

        LegStep current = routeContext.getCurrentStep();
        return current != null ? current.maneuver().type() : "unknown";
    }

    /**
     * SNAPPED: detach on z-instability or on a strong off-route (angle ≥130° while sdot ≤ -2 at ≥4
     * m/s with cep < 20). Otherwise stay snapped within 10 m or when no detach signal holds. RAW:
     * attach rules depend on distance and speed, as described below. Other states are returned
     * unchanged.
     */
    private PuckState determineTargetState(Pose pose, DecisionFeatures features, RegionProfile profile, double D_on, double D_off_eff, double V_perp, double distanceTrend, SmoothedMetrics metrics) {

        switch (state) {
            case SNAPPED:
                boolean isApproachingTurn = features.parallel;
                double effectiveTheta_Off = profile.thetaOff;

                // On a parallel road, both detach thresholds are widened by 10 for this call only;
                // the caller's D_off_eff is unaffected.
                if (isApproachingTurn) {
                    D_off_eff += 10;
                    effectiveTheta_Off += 10;
                }

                // Distance alone detaches only while it is also growing; a large but shrinking
                // distance keeps the puck snapped.
                boolean hasLargeDistance = metrics.distance >= D_off_eff && distanceTrend > 0;
                boolean isVehicleStationary = isVehicleStationary(pose, distanceTrend);
                boolean isNearDestination = features.distanceRemaining < 40.0;
                boolean isVeryCloseDistance = metrics.distance < 10.0;

                // While moving, the angle needed to detach rises near the destination (<40 m
                // remaining), very close to the route (<10 m) or with poor accuracy (cep ≥ 20).
                // This keeps tight final turns and noisy fixes from detaching the puck. Within 10
                // m and near the destination it becomes 150°.
                double thetaThreshold = effectiveTheta_Off;
                if (!isVehicleStationary) {
                    if (isNearDestination) {
                        thetaThreshold = Math.max(thetaThreshold, 120.0);
                    }
                    if (isVeryCloseDistance && isNearDestination) {
                        thetaThreshold = 150.0;
                    } else if (isVeryCloseDistance && !isNearDestination) {
                        thetaThreshold = Math.max(thetaThreshold, 90.0);
                    }
                    if (pose.cep >= 20.0) {
                        thetaThreshold = Math.max(thetaThreshold, 120.0);
                    }
                }

                boolean hasLargeAngle = !isVehicleStationary && Math.abs(metrics.angle) >= thetaThreshold;
                boolean hasHighLateralSpeed = !isVeryCloseDistance && pose.cep < 20.0 && V_perp >= profile.vOff;
                boolean isZUnstable = !features.zOK;
                boolean hasLargeJump = metrics.distance >= profile.dJump && pose.cep < 25.0;

                boolean isNearCurrentPoint = metrics.distance < 10.0;
                boolean hasStrongAngle = !isVehicleStationary && Math.abs(metrics.angle) >= 130.0;
                boolean isMovingAwayFromTurn = features.sdot <= -2.0;
                boolean isMovingFastEnough = pose.speed >= 4.0;
                boolean isGPSAccurate = pose.cep < 20.0;

                boolean isStrongOffRoute = hasStrongAngle && isMovingAwayFromTurn && isMovingFastEnough && isGPSAccurate;

                if (isZUnstable || isStrongOffRoute) {
                    return PuckState.RAW;
                } else if (isNearCurrentPoint || (!hasLargeDistance && !hasLargeAngle && !hasHighLateralSpeed && !hasLargeJump)) {
                    return PuckState.SNAPPED;
                } else {
                    return PuckState.RAW;
                }

            case RAW:
                boolean isCloseToRoute = metrics.distance <= D_on;
                boolean hasValidAngle = Math.abs(metrics.angle) <= profile.thetaOn;
                boolean hasLowLateralSpeed = V_perp <= profile.vOn;
                boolean isZStable = features.zOK;
                boolean isProgressiveApproach = distanceTrend <= 0;
                boolean hasStartupSpeed = pose.speed >= profile.vGateStart;
                boolean isHighSpeedTraining = pose.speed >= profile.vMotorist;
                // Under 15 m the attach gates are relaxed: 1.5 × D_on, 4 × thetaOn, a trend of at
                // most 0.3, and either within 5 m or lateral speed ≤ 3 × vOn; no speed gate
                // applies. With D_on = 10 and thetaOn = 20, a puck 12 m away at 60° can snap if z
                // is stable.
                if (metrics.distance < 15.0) {
                    boolean satisfiesRelaxedDistance = metrics.distance <= D_on * 1.5;
                    boolean satisfiesRelaxedAngle = Math.abs(metrics.angle) <= profile.thetaOn * 4.0;
                    boolean isTrendStable = distanceTrend <= 0.3;
                    boolean isApproachingOrSlow = metrics.distance < 5.0 || V_perp <= profile.vOn * 3.0;

                    if (satisfiesRelaxedDistance && satisfiesRelaxedAngle && isApproachingOrSlow && isZStable && isTrendStable) {
                        return PuckState.SNAPPED;
                    }
                } else if (isHighSpeedTraining) {
                    boolean satisfiesRelaxedDistance = metrics.distance <= D_on * 1.2;
                    boolean satisfiesRelaxedAngle = Math.abs(metrics.angle) <= profile.thetaOn * 1.1;
                    if (satisfiesRelaxedDistance && satisfiesRelaxedAngle && hasLowLateralSpeed && isZStable && isProgressiveApproach) {
                        return PuckState.SNAPPED;
                    }
                } else {
                    if (isCloseToRoute && hasValidAngle && hasLowLateralSpeed && isZStable && isProgressiveApproach && hasStartupSpeed) {
                        return PuckState.SNAPPED;
                    }
                }
                return PuckState.RAW;

            default:
                return state;
        }
    }


    /**
     * For SNAPPED it formats the actual distance, angle and speed into an attach label. For other
     * states it lists which detach thresholds are exceeded, joined by "|", and gives empty
     * parentheses when none are.
     */
    private String createStateChangeReason(PuckState fromState, PuckState toState, DecisionFeatures features, Pose pose, RegionProfile profile) {
        if (toState == PuckState.SNAPPED) {
            return String.format("attach(d≤%.1fm & θ≤%.0f° & v≥%.1fm/s & zOK)", features.distance, features.theta, pose.speed);
        } else {
            List<String> reasons = new ArrayList<>();
            if (features.distance >= profile.dOff) reasons.add("d≥dOff");
            if (Math.abs(features.theta) >= profile.thetaOff) reasons.add("θ≥θOff");
            if (!features.zOK) reasons.add("!zOK");
            if (features.distance > profile.dJump) reasons.add("offroute");

            return "detach(" + String.join("|", reasons) + ")";
        }
    }

    /**
     * Runs only outside the post-route cooldown. During startup, only the startup hold check can
     * ask. Later, the detectors run in priority order: missed exit, hard off-route, wrong way, 90°
     * junction; the first branch whose entry condition holds decides the outcome. A positive ask
     * must then clear the backoff interval since the last accepted ask, otherwise it becomes false
     * while keeping its reason text.
     */
    @SuppressLint("DefaultLocale")
    private RerouteDecision checkRerouteConditions(Pose pose, DecisionFeatures features, RegionProfile profile, boolean wrongWayConfirmed, boolean absoluteOffRoute, PuckState targetState, boolean isDrActive, double dt, double distanceTrend, double lateralSpeed) {

        boolean shouldAskReroute = false;
        String rerouteReason = "";

        if (dt < postRouteOffRouteCooldownUntil) {
            return new RerouteDecision(false, "post_route_cooldown");
        }
        if (isInStartupPhase(dt, profile)) {
            boolean startupDrop = checkStartupRerouteWithHoldWindow(pose, features, profile, distanceTrend, isDrActive, dt);
            if (startupDrop) {
                shouldAskReroute = true;
                rerouteReason = "start_drifting_hold_confirmed";
            }
        } else {
            boolean missedExit = checkMissedExitScenario(pose, features, profile, dt);
            if (missedExit) {
                shouldAskReroute = true;
                rerouteReason = "missed_exit_confirmed";
            } else if (absoluteOffRoute && !isDrActive) {
                SmoothedMetrics metrics = calculateSmoothedMetrics();
                double dynamicRerouteTrigger = calculateDynamicRerouteTrigger(metrics.angle, profile);

                boolean isMovingTowardsRoute = distanceTrend < REROUTE_STRONG_APPROACHING_THRESHOLD; // 明确的接近趋势
                boolean isMovingAwayFromRoute = distanceTrend > REROUTE_MOVING_AWAY_THRESHOLD;       // 明确的远离趋势
                boolean hasNeutralOrMinorChange = !isMovingTowardsRoute && !isMovingAwayFromRoute;   // 中性或微小变化

                if (isMovingTowardsRoute) {
                    // 正在接近路线，不触发reroute
                }

                else if (isMovingAwayFromRoute) {
                    if (pose.speed >= REROUTE_MIN_SPEED_THRESHOLD) {
                        shouldAskReroute = true;
                        rerouteReason = "hardOffroute_clearly_moving_away";
                    }
                }

                else if (hasNeutralOrMinorChange) {
                    // With a neutral trend, only a lateral speed above 3 m/s from a vehicle that
                    // is not stationary asks, so waiting at lights does not reroute.
                    boolean isStationary = isVehicleStationary(pose, distanceTrend);
                    boolean hasHighLateralSpeed = lateralSpeed > 3.0;

                    // 静止车辆（交通灯等）不应触发reroute
                    if (hasHighLateralSpeed && !isStationary) {
                        shouldAskReroute = true;
                        rerouteReason = "hardOffroute_high_lateral_speed";
                    }
                }

            } else if (wrongWayConfirmed && !isDrActive) {
                shouldAskReroute = true;
                rerouteReason = "wrongWay";

            } else if (checkJunction90WithShortHold(pose, features, profile, dt, distanceTrend)) {
                if (!isDrActive) {
                    shouldAskReroute = true;
                    rerouteReason = "junction90_short_hold_confirmed";
                }

            }
        }
        if (shouldAskReroute) {
            // Computed before the failure counter moves; an ask is accepted only if this much time
            // has passed since lastRerouteAsk.
            double baseInterval = currentRerouteMinInterval(profile);
            if (dt - lastRerouteAsk >= baseInterval) {
                // An ask made without a snap since the previous one counts as a failure; the
                // lastRerouteAsk > 0 test keeps the very first ask out of the count.
                if (!snappedSinceLastReroute && lastRerouteAsk > 0) {
                    consecutiveFailedReroutes++;
                }
                snappedSinceLastReroute = false;
                lastRerouteAsk = dt;

                // Recomputed after the increment, so the cooldown uses the higher backoff. With a
                // 3 s interval and one earlier failure, the ask needs 6 s, and the cooldown
                // becomes 12 s once the counter reaches 2.
                double postRouteInterval = currentRerouteMinInterval(profile);
                postRouteOffRouteCooldownUntil = Math.max(postRouteOffRouteCooldownUntil, dt + postRouteInterval);
            } else {
                shouldAskReroute = false;
            }
        }
        return new RerouteDecision(shouldAskReroute, rerouteReason);
    }

    /**
     * rerouteMinInterval × 2^min(failures, 6), capped at 120 s; 5 s with 3 failures gives 40 s,
     * and with 5 failures 160 s is clipped to 120.
     */
    private double currentRerouteMinInterval(RegionProfile profile) {
        double backoff = Math.pow(2.0, Math.min(consecutiveFailedReroutes, MAX_REROUTE_BACKOFF_STEPS));
        return Math.min(MAX_REROUTE_BACKOFF_SECONDS, profile.rerouteMinInterval * backoff);
    }

    /**
     * Un-backed-off interval of the active mode's profile, falling back to whichever profile
     * exists and finally to 3 s; used only for the cooldown after a route change.
     */
    private double currentRerouteCooldown() {
        RegionProfile profile = currentConfigMode == ConfigMode.HIGHWAY ? highwayProfile : cityProfile;
        if (profile != null) return profile.rerouteMinInterval;
        if (cityProfile != null) return cityProfile.rerouteMinInterval;
        if (highwayProfile != null) return highwayProfile.rerouteMinInterval;
        return 3.0;
    }
    /**
     * Distances are kept for 4 s, with 100 samples as a hard cap; invalid distances or times are
     * ignored, so the trend simply skips that tick.
     */
    private void updateDistanceHistory(double distance, double time) {
        if (Double.isNaN(distance) || Double.isInfinite(distance) || distance < 0) return;
        if (Double.isNaN(time) || Double.isInfinite(time) || time <= 0) return;
        distanceHistory.add(new DistanceHistory(time, distance));

        try {
            Iterator<DistanceHistory> iterator = distanceHistory.iterator();
            while (iterator.hasNext()) {
                DistanceHistory old = iterator.next();
                if (old != null && time - old.time > MAX_HISTORY_DURATION) {
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            distanceHistory.clear();
        }

        while (distanceHistory.size() > 100) {
            distanceHistory.remove(0);
        }
    }

    /**
     * Feeds the smoothing in calculateSmoothedMetrics; it keeps 4 s and at most 15 samples.
     */
    private void updateAngleDistanceHistory(double distance, double angle, double time) {
        if (Double.isNaN(distance) || Double.isInfinite(distance) || distance < 0) return;
        if (Double.isNaN(angle) || Double.isInfinite(angle)) return;
        if (Double.isNaN(time) || Double.isInfinite(time) || time <= 0) return;
        angleDistanceHistory.add(new AngleDistanceHistory(time, distance, angle));

        try {
            Iterator<AngleDistanceHistory> iterator = angleDistanceHistory.iterator();
            while (iterator.hasNext()) {
                AngleDistanceHistory old = iterator.next();
                if (old != null && time - old.time > SMOOTHING_WINDOW) {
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

    /**
     * Fewer than 3 samples return the newest raw pair. Otherwise each sample is weighted by
     * max(0.1, time decay × position), where the decay falls linearly to 0 at 4 s of age and the
     * position weight rises toward the newest sample. For distances 10, 20 and 30 m aged 2, 1 and
     * 0 s, the weights are 0.167, 0.5 and 1.0, giving a smoothed distance of 25 m.
     */
    private SmoothedMetrics calculateSmoothedMetrics() {
        if (angleDistanceHistory.isEmpty()) {
            return new SmoothedMetrics(0, 0);
        }
        if (angleDistanceHistory.size() < 3) {
            AngleDistanceHistory latest = angleDistanceHistory.get(angleDistanceHistory.size() - 1);
            return new SmoothedMetrics(latest.distance, latest.angle);
        }

        double totalWeight = 0.0;
        double weightedDistance = 0.0;
        double weightedAngle = 0.0;
        double currentTime = System.currentTimeMillis() / 1000.0;
        for (int i = 0; i < angleDistanceHistory.size(); i++) {
            AngleDistanceHistory sample = angleDistanceHistory.get(i);
            double timeDecay = 1.0 - ((currentTime - sample.time) / SMOOTHING_WINDOW);
            double positionWeight = (double) (i + 1) / angleDistanceHistory.size();
            double weight = Math.max(0.1, timeDecay * positionWeight); // 最小权重10%
            weightedDistance += sample.distance * weight;
            weightedAngle += sample.angle * weight;
            totalWeight += weight;
        }

        if (totalWeight > 0) {
            return new SmoothedMetrics(
                    weightedDistance / totalWeight,
                    weightedAngle / totalWeight
            );
        } else {
            if (!angleDistanceHistory.isEmpty()) {
                AngleDistanceHistory latest = angleDistanceHistory.get(angleDistanceHistory.size() - 1);
                return new SmoothedMetrics(latest.distance, latest.angle);
            }
            return new SmoothedMetrics(0, 0);
        }

    }

    /**
     * The bearing before the maneuver serves as the step's initial heading; a missing step,
     * maneuver or bearing yields 0.
     */
    private double getStepInitialHeading(LegStep step) {
        if (step == null || step.maneuver() == null) {
            return 0.0;
        }
        Double bearing = step.maneuver().bearingBefore();
        return bearing != null ? bearing : 0.0;
    }

    /**
     * The bearing after the maneuver, or the given fallback when it is missing, so callers can
     * pass the initial heading as the default.
     */
    private double getStepFinalHeading(LegStep step, double initialHeading) {
        if (step == null || step.maneuver() == null) {
            return initialHeading;
        }
        Double bearing = step.maneuver().bearingAfter();
        return bearing != null ? bearing : initialHeading;
    }

    /**
     * The first tick on a new "off ramp" step stores its geometry and clears any candidate. A
     * candidate starts when the current step's geometry matches the stored one while its type is
     * not "off ramp". Once the candidate has lasted exitWindow seconds, it returns true once and
     * clears. With nothing stored yet, the comparison with null always reads as a changed step.
     * decide calls this on every tick, so the timer advances even during startup.
     */
    private boolean checkMissedExitScenario(Pose pose, DecisionFeatures features, RegionProfile profile, double dt) {
        if (routeContext == null) return false;
        LegStep currentStep = routeContext.getCurrentStep();
        if (currentStep == null || currentStep.maneuver() == null) return false;

        boolean isExitStep = "off ramp".equals(currentStep.maneuver().type());
        boolean stepChanged = currentStep.geometry() == null || !currentStep.geometry().equals(lastExitStepId);

        if (isExitStep && stepChanged) {
            lastExitStepId = currentStep.geometry();
            missedExitCandidate = false;
            return false;
        }
        if (!stepChanged && !isExitStep) {
            if (!missedExitCandidate) {
                missedExitCandidate = true;
                missedExitStartTime = dt;
            }
        }
        if (missedExitCandidate) {
            if (dt - missedExitStartTime >= profile.exitWindow) {
                missedExitCandidate = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false while DR is active, and during the start grace period, where it also clears
     * any hold. After the grace period the first distance is captured once. Two paths can fire. A
     * hold window opens once the trend is ≥0.5, the speed is at or above vRerouteStartGate and the
     * distance is beyond the dynamic trigger. Separately, beyond dAbsMax, an observation fires
     * after a further 10 m of growth.
     */
    private boolean checkStartupRerouteWithHoldWindow(Pose pose, DecisionFeatures features, RegionProfile profile, double distanceTrend, boolean isDrActive, double dt) {
        if (isDrActive) {
            return false;
        }

        double elapsedSinceStart = dt - navigationStartTime;
        if (initialDistanceAtStart < 0 && elapsedSinceStart >= profile.startGracePeriod) {
            initialDistanceAtStart = features.distance;
        }
        boolean isInGracePeriod = elapsedSinceStart < profile.startGracePeriod;
        if (isInGracePeriod) {
            resetStartupRerouteHold();
            return false;
        }
        SmoothedMetrics smoothedMetrics = calculateSmoothedMetrics();
        double dynamicTrigger = calculateDynamicRerouteTrigger(smoothedMetrics.angle, profile);
        boolean conditionDistance = true;
        if (initialDistanceAtStart >= 0) {
            conditionDistance = features.distance >= dynamicTrigger;
        }
        boolean conditionSpeed = pose.speed >= profile.vRerouteStartGate;
        boolean conditionAccuracy = pose.cep <= profile.cepGate;
        boolean conditionTrendWeak = distanceTrend >= 0.5;
        boolean conditionTrendStrong = distanceTrend >= 2.0;

        boolean basicConditionsMet = conditionTrendWeak && conditionSpeed && conditionDistance;
        if (basicConditionsMet) {
            if (!startupRerouteHoldActive) {
                startupRerouteHoldActive = true;
                startupRerouteHoldStartTime = dt;
                distanceAtHoldStart = features.distance;
            }
        } else {
            if (startupRerouteHoldActive) {
                resetStartupRerouteHold();
            }
        }
        // The hold fires after 3 s (2.1 s if the trend is ≥2) with at least 10 m of growth and
        // acceptable accuracy. A hold opened at 40 m that reaches 52 m 2.5 s later with a trend of
        // 2.4 fires.
        boolean holdWindowMet = false;
        if (startupRerouteHoldActive) {
            double holdDuration = dt - startupRerouteHoldStartTime;
            double distanceIncrease = features.distance - distanceAtHoldStart;
            double requiredHoldTime = conditionTrendStrong ? (3.0 * 0.7) : 3.0;
            double requiredDistanceIncrease = 10.0;

            boolean sufficientHoldTime = holdDuration >= requiredHoldTime;
            boolean sufficientDistanceIncrease = distanceIncrease >= requiredDistanceIncrease;

            holdWindowMet = sufficientHoldTime && sufficientDistanceIncrease && conditionTrendWeak && conditionSpeed && conditionAccuracy;
        }
        // Beyond dAbsMax this path always returns before the hold result is read, so the hold
        // window can only fire while the distance is below dAbsMax.
        if (features.distance >= profile.dAbsMax) {
            boolean absoluteConditionSpeed = pose.speed >= profile.vRerouteStartGate;
            if (!absoluteConditionSpeed) {
                absoluteDistanceObserving = false;
                return false;
            }
            boolean absoluteConditionTrend = distanceTrend >= 0.0;
            if (!absoluteConditionTrend) {
                absoluteDistanceObserving = false;
                return false;
            }
            if (!absoluteDistanceObserving) {
                absoluteDistanceObserving = true;
                absoluteDistanceObserveStartTime = dt;
                absoluteDistanceAtStart = features.distance;
            }
            if (absoluteDistanceObserving) {
                double distanceIncrease = features.distance - absoluteDistanceAtStart;
                if (distanceIncrease >= 10.0) {
                    absoluteDistanceObserving = false;
                    return true;
                }

                return false;
            }
        } else {
            if (absoluteDistanceObserving) {
                absoluteDistanceObserving = false;
            }
        }

        if (holdWindowMet) {
            return true;
        }

        return false;
    }

    private void resetStartupRerouteHold() {
        startupRerouteHoldActive = false;
        startupRerouteHoldStartTime = 0.0;
        distanceAtHoldStart = 0.0;
    }

    /**
     * A snapped puck deviating by more than 80° beyond dOn opens a hold on the first tick. Staying
     * in that condition for 2.5 s fires once and closes the hold, so a repeat needs another full
     * 2.5 s. Losing the condition or stopping also closes it. Opened at t = 100, it fires on the
     * first tick at or after t = 102.5.
     */
    private boolean checkJunction90WithShortHold(Pose pose, DecisionFeatures features, RegionProfile profile, double dt, double distanceTrend) {
        if (isVehicleStationary(pose, distanceTrend)) {
            if (junction90HoldActive) {
                junction90HoldActive = false;
            }
            return false;
        }
        boolean junction90Condition = Math.abs(features.theta) > 80 && features.distance > profile.dOn;
        boolean isSnapped = (state == PuckState.SNAPPED);
        if (junction90Condition && isSnapped) {
            if (!junction90HoldActive) {
                junction90HoldActive = true;
                junction90HoldStartTime = dt;
                return false;
            } else {
                double holdTime = dt - junction90HoldStartTime;
                if (holdTime >= 2.5) {
                    junction90HoldActive = false;
                    return true;
                }
            }
        } else {
            if (junction90HoldActive) {
                junction90HoldActive = false;
                return false;
            }
        }
        return false;
    }


    /**
     * Suggests offset guidance only while the puck is RAW in the startup phase and farther from
     * the route than offsetHintGate.
     */
    private boolean checkOffsetHintGuidance(Pose pose, DecisionFeatures features, RegionProfile profile, double dt) {
        boolean isStartup = isInStartupPhase(dt, profile) && state == PuckState.RAW;
        if (!isStartup) {
            return false;
        }
        boolean veryOffCenter = features.distance > profile.offsetHintGate;
        if (veryOffCenter) {
            return true;
        }
        return false;
    }

    // Public methods for configuration and context management
    public void updateProfiles(RegionProfile cityProfile, RegionProfile highwayProfile) {
        this.cityProfile = cityProfile;
        this.highwayProfile = highwayProfile;
    }

    /**
     * A non-null override wins over the mode choice in getEffectiveProfile, and null restores the
     * mode choice; getCurrentProfile ignores the override.
     */
    public void applyAB(RegionProfile abOverrides) {
        this.abOverrides = abOverrides;
    }

    public String getCurrentConfigMode() {
        return currentConfigMode.getValue();
    }

    /**
     * The first call stamps the navigation start (0 acts as "not started"); every call refreshes
     * lastRouteUpdateTime, which feeds the 10 s snap shortcut and the 5 s step calibration
     * cooldown.
     */
    @Override
    public void updateRouteContext(RouteCtx ctx) {
        this.routeContext = ctx;
        if (navigationStartTime == 0.0) {
            navigationStartTime = System.currentTimeMillis() / 1000.0;
        }
        lastRouteUpdateTime = System.currentTimeMillis() / 1000.0;
    }

    /**
     * Clears the smoothing, trend and stationary histories so distances to the old route do not
     * leak into the new one. It returns the puck to RAW and starts a fresh post-route cooldown.
     * The reroute backoff counters and the navigation start time are left as they are.
     */
    public void onRouteChanged() {
        angleDistanceHistory.clear();
        distanceHistory.clear();
        stationaryHistory.clear();

        this.state = PuckState.RAW;
        this.candidateState = PuckState.RAW;
        this.candidateStateStartTime = System.currentTimeMillis() / 1000.0;
        this.lastRouteUpdateTime = System.currentTimeMillis() / 1000.0;
        this.postRouteOffRouteCooldownUntil = lastRouteUpdateTime + currentRerouteCooldown();
        this.initialDistanceAtStart = -1.0;
    }
    /**
     * Restores the constructor state except for the profiles and abOverrides; with routeContext
     * cleared and the start time at 0, the next updateRouteContext restarts the startup timing.
     */
    public void resetEngineState() {

        this.state = PuckState.RAW;
        this.lastRerouteAsk = 0.0;
        this.postRouteOffRouteCooldownUntil = 0.0;
        this.consecutiveFailedReroutes = 0;
        this.snappedSinceLastReroute = true;
        this.drStickyUntil = 0.0;
        this.candidateState = PuckState.RAW;
        this.candidateStateStartTime = 0.0;
        this.distanceHistory.clear();
        stationaryHistory.clear();
        this.wrongWayCandidate = false;
        this.wrongWayStartTime = 0.0;
        this.wrongWayRecovering = false;
        this.wrongWayRecoveryStartTime = 0.0;
        this.missedExitCandidate = false;
        this.missedExitStartTime = 0.0;
        this.lastExitStepId = null;
        this.startupRerouteHoldActive = false;
        this.startupRerouteHoldStartTime = 0.0;
        this.distanceAtHoldStart = 0.0;
        this.initialDistanceAtStart = -1.0;
        this.absoluteDistanceObserving = false;
        this.absoluteDistanceObserveStartTime = 0.0;
        this.absoluteDistanceAtStart = 0.0;
        this.junction90HoldActive = false;
        this.junction90HoldStartTime = 0.0;
        this.currentConfigMode = ConfigMode.CITY;
        this.speedHistory.clear();
        this.lastConfigSwitchTime = 0.0;
        this.routeContext = null;
        this.stepAdjustmentCandidate = 0;
        this.stepAdjustmentStartTime = 0.0;
        this.stepAdjustmentHistory.clear();
        this.lastRouteUpdateTime = 0.0;
        this.navigationStartTime = 0.0;
        this.angleDistanceHistory.clear();
    }



    @SuppressLint("DefaultLocale")
    @Override
    public DecisionResult decide(Pose pose, DecisionFeatures features) {
        // Null inputs throw, while bad numeric fields are repaired below or cause a RAW result.
        if (pose == null) {
            throw new IllegalArgumentException("Pose cannot be null");
        }
        if (features == null) {
            throw new IllegalArgumentException("Features cannot be null");
        }
        // Invalid speed becomes 0, heading 0 and cep 10, each through a new Pose, so the caller's
        // object is left untouched.
        if (Double.isNaN(pose.speed) || Double.isInfinite(pose.speed) || pose.speed < 0 || pose.speed > 200) {
            pose = new Pose(pose.ts, pose.coord, 0.0, pose.heading, pose.cep, pose.dr);
        }
        if (Double.isNaN(pose.heading) || Double.isInfinite(pose.heading)) {
            pose = new Pose(pose.ts, pose.coord, pose.speed, 0.0, pose.cep, pose.dr);
        }
        if (Double.isNaN(pose.cep) || Double.isInfinite(pose.cep) || pose.cep < 0) {
            pose = new Pose(pose.ts, pose.coord, pose.speed, pose.heading, 10.0, pose.dr);
        }
        // An unusable distance returns RAW at once, without recording history or changing state.
        if (Double.isNaN(features.distance) || Double.isInfinite(features.distance) || features.distance < 0) {
            return new DecisionResult(PuckState.RAW,
                    new DebugOut(features.distance, features.theta, features.sdot,
                            "invalid_features", false, false, false,
                            features.parallel, features.zOK, false),
                    false, false, false, false);
        }
        // Must run first: it appends the speed sample and may switch mode, and every threshold in
        // this tick comes from the returned profile.
        RegionProfile effectiveProfile = getEffectiveProfile(pose);
        double dt = System.currentTimeMillis() / 1000.0;
        // The distance sample goes in before the trend is computed, so the trend includes this
        // tick.
        updateDistanceHistory(features.distance, dt);
        updateStationaryHistory(pose);
        double distanceTrend = calculateDistanceTrend();
        updateAngleDistanceHistory(features.distance, features.theta, dt);
        SmoothedMetrics smoothedMetrics = calculateSmoothedMetrics();
        double theta_rad = Math.toRadians(features.theta);
        // Lateral speed toward or away from the route; 10 m/s at 30° gives 5 m/s.
        double V_perp = pose.speed * Math.abs(Math.sin(theta_rad));
        // The attach radius grows with speed, with dOn as its minimum.
        double D_on = Math.max(effectiveProfile.dOn, effectiveProfile.kOn * pose.speed);
        double D_off_eff = calculateDynamicDOff(smoothedMetrics.angle, effectiveProfile, pose.speed);
        double D_reroute_trig = calculateDynamicRerouteTrigger(smoothedMetrics.angle, effectiveProfile);
        boolean isDrActive = false;
        // Dead reckoning or a cep at or above cepGate extends sticky mode to 2.5 s from now. While
        // sticky, the puck is forced to SNAPPED and the tick returns before wrong-way, debounce
        // and reroute logic, though the histories above were still updated.
        if (pose.dr || pose.cep >= effectiveProfile.cepGate) {
            drStickyUntil = Math.max(drStickyUntil, dt + 2.5);
        }
        if (dt < drStickyUntil) {
            if (state != PuckState.SNAPPED) {
                state = PuckState.SNAPPED;
            }
            DebugOut debugOut = new DebugOut(
                    features.distance, features.theta, features.sdot,
                    "DR sticky", false, false, false,
                    features.parallel, features.zOK, false
            );
            return new DecisionResult(state, debugOut, true, false, missedExitCandidate, wrongWayRecovering);
        }
        // Wrong way must hold continuously for tOffWrongway; a single tick without it clears the
        // candidate, and confirmation moves into the recovering phase.
        boolean wrongWayConditionsMet = detectWrongWay(pose, features, effectiveProfile);
        boolean wrongWayConfirmed = false;
        if (wrongWayConditionsMet) {
            if (!wrongWayCandidate) {
                wrongWayCandidate = true;
                wrongWayStartTime = dt;
            }
        } else {
            wrongWayCandidate = false;
        }
        if (wrongWayCandidate && (dt - wrongWayStartTime) >= effectiveProfile.tOffWrongway) {
            wrongWayConfirmed = true;
        }
        if (wrongWayConfirmed && wrongWayCandidate) {
            wrongWayCandidate = false;
            wrongWayRecovering = true;
            wrongWayRecoveryStartTime = dt;
        }
        // Called for its timer side effects on ticks where checkRerouteConditions does not call
        // it; its return value is not used here.
        if (isInStartupPhase(dt, effectiveProfile) || dt < postRouteOffRouteCooldownUntil) {
            checkMissedExitScenario(pose, features, effectiveProfile, dt);
        }
        if (wrongWayRecovering) {
            // Recovery ends once the heading is within 30° with forward progress, and only after
            // tOnRecover has passed since recovery began rather than since these conditions first
            // held.
            boolean recoveryConditionsMet = (Math.abs(features.theta) <= 30 && features.sdot >= 0);
            if (recoveryConditionsMet && (dt - wrongWayRecoveryStartTime) >= effectiveProfile.tOnRecover) {
                wrongWayRecovering = false;
            }
        }
        // Reported only in the debug output.
        boolean junction90Suggestion = Math.abs(features.theta) > 80 && features.distance > effectiveProfile.dOn;
        // Smoothed distance beyond the angle-shortened reroute trigger while still growing; it
        // feeds both the reroute branch and the final ask flag.
        boolean absoluteOffRoute = smoothedMetrics.distance > D_reroute_trig && distanceTrend > 0;

        PuckState targetState = determineTargetState(pose, features, effectiveProfile, D_on, D_off_eff, V_perp, distanceTrend, smoothedMetrics);
        // A new target restarts the debounce clock; an unchanged target keeps aging it.
        if (targetState != candidateState) {
            candidateState = targetState;
            candidateStateStartTime = dt;
        }
        // Any of the three compelling-evidence cases below skips the debounce: very tight
        // alignment, good alignment shortly after a route update, or a clean return while
        // recovering from wrong way.
        boolean hardSnapConditions = targetState == PuckState.SNAPPED && features.distance <= effectiveProfile.dOn * 0.5 && Math.abs(features.theta) <= effectiveProfile.thetaOn * 0.5 && V_perp <= effectiveProfile.vOn * 0.5 && features.zOK && distanceTrend <= 0;
        boolean hasRecentRouteUpdate = (dt - lastRouteUpdateTime) < 10.0;
        boolean hasSnappedInGoodConditions = targetState == PuckState.SNAPPED
                && hasRecentRouteUpdate
                && features.distance <= effectiveProfile.dOn * 0.8
                && Math.abs(features.theta) <= effectiveProfile.thetaOn * 0.7
                && V_perp <= effectiveProfile.vOn
                && pose.speed >= effectiveProfile.vGateStart
                && features.zOK
                && distanceTrend <= 0;
        boolean recoveryModeSnap = wrongWayRecovering && targetState == PuckState.SNAPPED && features.distance <= effectiveProfile.dOn && Math.abs(features.theta) <= effectiveProfile.thetaOn && features.sdot >= 0;

        boolean hasCompellingEvidence = hardSnapConditions || hasSnappedInGoodConditions || recoveryModeSnap;
        double effectiveDebounce = effectiveProfile.tOn;
        double effectiveDebounceOff = effectiveProfile.tOff;
        // On a parallel road or with unstable z, both debounce times grow by 0.4 s; a tOn of 1.0
        // becomes 1.4, so a candidate that appeared at t = 50 is not yet applied at t = 51.2.
        if (features.parallel || !features.zOK) {
            effectiveDebounce += 0.4;
            effectiveDebounceOff += 0.4;
        }
        // Snapping waits tOn, or tOnRecover while recovering; detaching waits tOff; any other
        // target state applies at once.
        double requiredTime;
        if (targetState == PuckState.SNAPPED && !hasCompellingEvidence) {
            requiredTime = wrongWayRecovering ? effectiveProfile.tOnRecover : effectiveDebounce;
        } else if (targetState != PuckState.RAW) {
            requiredTime = 0;
        } else {
            requiredTime = effectiveDebounceOff;
        }
        boolean timeDebounceMet = dt - candidateStateStartTime >= requiredTime || hasCompellingEvidence;
        if (timeDebounceMet) {
            if (targetState != state) {
                if (recoveryModeSnap && targetState == PuckState.SNAPPED) {
                    wrongWayRecovering = false;
                }
            }
        } else {
            targetState = state;
        }

        // Any applied snap ends the failed-reroute streak, so the next ask uses the base interval
        // again.
        if (targetState == PuckState.SNAPPED && !snappedSinceLastReroute) {
            snappedSinceLastReroute = true;
            consecutiveFailedReroutes = 0;
        }
        // Read before checkRerouteConditions extends the cooldown, so the tick that accepts an ask
        // still reports it.
        boolean postRouteOffRouteCooldownActive = dt < postRouteOffRouteCooldownUntil;
        // Runs before state is updated, so the startup-phase and junction checks inside see the
        // previous tick's state.
        RerouteDecision rerouteDecision = checkRerouteConditions(pose, features, effectiveProfile, wrongWayConfirmed, absoluteOffRoute, targetState, isDrActive, dt, distanceTrend, V_perp);
        state = targetState;
        String reason = (targetState == candidateState) ? "hold" : "pending_" + candidateState.getValue();
        // absoluteOffRoute alone also sets the ask flag, which bypasses the backoff interval but
        // not the cooldown.
        boolean effectiveAskReroute = !postRouteOffRouteCooldownActive && (rerouteDecision.askReroute || absoluteOffRoute);
        DebugOut debugOut = new DebugOut(
                features.distance, features.theta, features.sdot,
                reason, effectiveAskReroute, wrongWayConfirmed,
                junction90Suggestion, features.parallel, features.zOK,
                rerouteDecision.askReroute
        );
        boolean offsetHintGuidance = checkOffsetHintGuidance(pose, features, effectiveProfile, dt);
        return new DecisionResult(state, debugOut, isDrActive, offsetHintGuidance, missedExitCandidate, wrongWayRecovering);

    }

    /**
     * Has side effects: it records a speed sample and may switch the city/highway mode before
     * returning.
     */
    protected RegionProfile getEffectiveProfile(Pose pose) {
        double currentTime = System.currentTimeMillis() / 1000.0;
        updateSpeedHistory(pose.speed, currentTime);
        ConfigSuggestion suggestion = smartConfigSuggestion(pose, currentTime);
        RegionProfile currentProfile = applyConfigSuggestion(suggestion, currentTime);
        if (abOverrides != null) {
            currentProfile = abOverrides;
        }
        return currentProfile;

    }

    /**
     * Switches only to the opposite mode, with confidence above 0.75 and at least 20 s since the
     * last switch. A highway suggestion 12 s after a switch is ignored, and the current mode's
     * profile is returned.
     */
    private RegionProfile applyConfigSuggestion(ConfigSuggestion suggestion, double currentTime) {
        ConfigMode targetMode = currentConfigMode;
        boolean shouldSwitch = false;
        switch (suggestion) {
            case HIGHWAY -> {
                if (currentConfigMode == ConfigMode.CITY && suggestion.confidence > 0.75) {
                    targetMode = ConfigMode.HIGHWAY;
                    shouldSwitch = true;
                }
            }
            case CITY -> {
                if (currentConfigMode == ConfigMode.HIGHWAY && suggestion.confidence > 0.75) {
                    targetMode = ConfigMode.CITY;
                    shouldSwitch = true;
                }
            }
        }
        if (shouldSwitch && (currentTime - lastConfigSwitchTime) >= CONFIG_SWITCH_COOLDOWN) {
            currentConfigMode = targetMode;
            lastConfigSwitchTime = currentTime;
        }

        // 返回当前生效的配置
        return currentConfigMode == ConfigMode.HIGHWAY ? highwayProfile : cityProfile;
    }

    /**
     * Records a calibration sample first on every call. It then proposes advancing when the
     * vehicle is clearly entering the next step, or rolling back when it is retreating toward the
     * previous one. The same direction must persist for 3 s across calls, and at that point this
     * call's confidence must exceed 0.6. features.distance is taken as the distance left to the
     * current step's end.
     */
    @Override
    public StepAdjustmentSuggestion getStepAdjustmentSuggestion(Pose pose, DecisionFeatures features, RegionProfile profile, int distanceUnit) {
        double currentTime = System.currentTimeMillis() / 1000.0;
        updateStepCalibrationHistory(features.sdot, features.distance, pose.heading, currentTime);
        if ((currentTime - lastRouteUpdateTime) < STEP_CALIBRATION_COOLDOWN_AFTER_REROUTE) {
            return StepAdjustmentSuggestion.MAINTAIN;
        }
        boolean conditionsMet = pose.cep <= profile.cepGate * 1.5 && pose.speed >= profile.vGateStart && pose.speed <= 50.0;
        if (!conditionsMet) {
            return StepAdjustmentSuggestion.MAINTAIN;
        }
        RouteCtx ctx = routeContext;
        if (ctx == null) {
            return StepAdjustmentSuggestion.MAINTAIN;
        }
        LegStep currentStep = ctx.getCurrentStep();
        if (currentStep == null || currentStep.geometry() == null) {
            return StepAdjustmentSuggestion.MAINTAIN;
        }
        double distToCurrStepEnd = features.distance;
        LegStep nextStep = ctx.getUpcomingStep();
        if (nextStep == null || nextStep.geometry() == null) {
            return StepAdjustmentSuggestion.MAINTAIN;
        }
        Point userPoint = Point.fromLngLat(pose.coord.getLongitude(), pose.coord.getLatitude());
        double distToNextStepStart = MeasurementUtils.userTrueDistanceFromStep(userPoint, nextStep, distanceUnit);
        double nextStepInitialHeading = getStepInitialHeading(nextStep);
        // Folds the absolute difference into 0..180; heading 350 against bearing 10 gives 340,
        // which folds to 20.
        double angleDiffToNext = Math.abs(pose.heading - nextStepInitialHeading) % 360;
        if (angleDiffToNext > 180) angleDiffToNext = 360 - angleDiffToNext;

        int candidateDirection = 0;
        double baseConfidence = 0.0;
        boolean nextStepIsUturn = isUturn(nextStep);
        if (nextStepIsUturn) {
            // 对于U-turn，检查是否在接近U-turn的起点，以及行驶方向是否符合
            double nextStepFinalHeading = getStepFinalHeading(nextStep, nextStepInitialHeading);
            double angleDiffToUturnFinal = Math.abs(pose.heading - nextStepFinalHeading) % 360;
            if (angleDiffToUturnFinal > 180) angleDiffToUturnFinal = 360 - angleDiffToUturnFinal;
            boolean nearUturnEntry = distToNextStepStart < 20.0;
            boolean sdotLooksRight = features.sdot > 2.0;
            boolean headingLooksRight = angleDiffToUturnFinal < 120.0;
            if (nearUturnEntry && sdotLooksRight && headingLooksRight) {
                // Near a U-turn entry the confidence starts at 0.5 and adds shares for heading and
                // proximity; 60° off and 10 m away give 0.5 + 0.125 + 0.075 = 0.7.
                baseConfidence = 0.5 + Math.max(0.0, 1.0 - angleDiffToUturnFinal / 120.0) * 0.25
                        + Math.max(0.0, 1.0 - distToNextStepStart / 20.0) * 0.15;
                if (baseConfidence > 0.6) {
                    candidateDirection = 1;
                }
            }
        } else if (distToCurrStepEnd > 15.0 && distToNextStepStart < 12.0 && angleDiffToNext < 45.0 && features.sdot > 2.0) {
            // A product of three closeness factors, scaled by 0.9, so all three must be near
            // ideal. At 20 m from the step end, 3 m to the next step and 9° off, the result is 1 ×
            // 0.8 × 0.8 × 0.9 = 0.576, which does not qualify.
            baseConfidence = Math.min(1.0, distToCurrStepEnd / 20.0) * Math.max(0.0, 1.0 - distToNextStepStart / 15.0) *
                    Math.max(0.0, 1.0 - angleDiffToNext / 45.0) * 0.9;
            if (baseConfidence > 0.6) {
                candidateDirection = 1;
            }
        }

        // Evaluated after the advance check, so a qualifying rollback overrides an advance
        // proposal and replaces baseConfidence.
        LegStep preStep = ctx.getPreStep();
        if (preStep != null && preStep.geometry() != null) {
            double distToPrevStepEnd = MeasurementUtils.userTrueDistanceFromStep(userPoint, preStep, distanceUnit);
            boolean currentStepIsUturn = isUturn(currentStep);
            boolean preStepIsUturn = isUturn(preStep);
            double prevStepFinalHeading = getStepFinalHeading(preStep, getStepInitialHeading(preStep));
            double angleDiffToPrevFinal = Math.abs(pose.heading - prevStepFinalHeading) % 360;
            if (angleDiffToPrevFinal > 180) angleDiffToPrevFinal = 360 - angleDiffToPrevFinal;

            boolean allConditionsMet = true;
            if (preStepIsUturn) {
                double prevStepInitialHeading = getStepInitialHeading(preStep);
                double angleDiffToUturnStart = Math.abs(pose.heading - prevStepInitialHeading) % 360;
                if (angleDiffToUturnStart > 180) angleDiffToUturnStart = 360 - angleDiffToUturnStart;
                if (angleDiffToUturnStart > 45.0) {
                    allConditionsMet = false;
                }
            }

            if (allConditionsMet) {
                boolean hasSdotRetreated = features.sdot < -3.0;
                boolean hasDistFromCurrent = distToCurrStepEnd > 15.0;
                boolean candidateStepIsClose = distToPrevStepEnd < 12.0;
                double angleThreshold = preStepIsUturn ? 45.0 : 60.0;
                boolean headingLooksLeft = angleDiffToPrevFinal < angleThreshold;

                // A retreat needs sdot below -3, more than 15 m to the current step's end and
                // under 12 m to the previous step. For example, 20 m, 3 m, sdot -5 and 30° off a
                // 60° threshold give base 0.92 and confidence 0.92 × 0.7 + 0.5 × 0.3 = 0.794,
                // above 0.65.
                if (hasSdotRetreated && hasDistFromCurrent && candidateStepIsClose) {
                    double currentScore = Math.min(1.0, distToCurrStepEnd / 20.0);
                    double prevScore = Math.max(0.0, 1.0 - distToPrevStepEnd / 15.0);
                    double sdotScore = Math.min(1.0, Math.abs(features.sdot) / 5.0);
                    double headingScore = headingLooksLeft ? Math.max(0.0, 1.0 - angleDiffToPrevFinal / angleThreshold) : 0.3;
                    double baseScore = currentScore * 0.3 + prevScore * 0.4 + sdotScore * 0.3;
                    if (preStepIsUturn || currentStepIsUturn) {
                        baseConfidence = baseScore * 0.5 + headingScore * 0.5;
                        if (currentStepIsUturn) {
                            double currentStepFinalHeading = getStepFinalHeading(currentStep, getStepInitialHeading(currentStep));
                            double angleDiffReturningFromUturn = Math.abs(pose.heading - currentStepFinalHeading) % 360;
                            if (angleDiffReturningFromUturn > 180) angleDiffReturningFromUturn = 360 - angleDiffReturningFromUturn;
                            // A heading already matching the current U-turn's exit halves the
                            // rollback confidence.
                            if (angleDiffReturningFromUturn < 45.0) {
                                baseConfidence *= 0.5;
                            }
                        }
                    } else {
                        baseConfidence = baseScore * 0.7 + headingScore * 0.3;
                    }
                    double confidenceThreshold = (preStepIsUturn || currentStepIsUturn) ? 0.75 : 0.65;
                    if (baseConfidence > confidenceThreshold) {
                        candidateDirection = -1;
                    }
                }
            }
        }

        double CONFIRMATION_TIME_ADVANCE = 3.0;
        // A change of direction, including a change to 0, restarts the confirmation clock and
        // returns MAINTAIN on this call.
        if (candidateDirection != stepAdjustmentCandidate) {
            stepAdjustmentCandidate = candidateDirection;
            stepAdjustmentStartTime = currentTime;
            return StepAdjustmentSuggestion.MAINTAIN;
        }

        if ((currentTime - stepAdjustmentStartTime) >= CONFIRMATION_TIME_ADVANCE) {
            double finalConfidence = baseConfidence;
            if (finalConfidence > 0.6) {
                stepAdjustmentCandidate = 0;
                stepAdjustmentStartTime = 0.0;
                if (candidateDirection == 1)
                    return StepAdjustmentSuggestion.advance(finalConfidence);
                else if (candidateDirection == -1)
                    return StepAdjustmentSuggestion.rollback(finalConfidence);
            }
        }

        return StepAdjustmentSuggestion.MAINTAIN;
    }

    /**
     * Reflects the mode only: it ignores abOverrides and records no speed sample.
     */
    @Override
    public RegionProfile getCurrentProfile() {
        return currentConfigMode == ConfigMode.HIGHWAY ? highwayProfile : cityProfile;
    }

    protected RouteCtx getRouteContextForStepCalibration() {
        return routeContext;
    }

    /**
     * Computes the pattern from the current speed history without recording a sample or switching
     * the mode.
     */
    public String getCurrentSpeedPattern() {
        SpeedPattern pattern = detectSpeedPattern(currentConfigMode == ConfigMode.HIGHWAY ? highwayProfile : cityProfile);
        return pattern.getValue();
    }

    /**
     * Returns 0.5 with no speed samples. Otherwise it re-scores the current history; the Pose
     * built here is not read by smartConfigSuggestion, and an UNCHANGED result carries 0.0.
     */
    public double getCurrentConfigConfidence() {
        if (speedHistory.isEmpty()) {
            return 0.5;
        }
        ConfigSuggestion suggestion = smartConfigSuggestion(new Pose(System.currentTimeMillis() / 1000.0, new LatLng(0, 0), calculateAverageSpeed(), 0.0, 0.0, false), System.currentTimeMillis() / 1000.0);
        return suggestion.confidence;
    }

    /**
     * Shown during DR sticky or when cep exceeds 70% of cepGate; with cepGate 30, that means any
     * cep above 21.
     */
    public boolean shouldShowAccuracyCircle(Pose pose, RegionProfile profile) {
        boolean drActive = System.currentTimeMillis() / 1000.0 < drStickyUntil;
        boolean poorAccuracy = pose.cep > (profile.cepGate * 0.7);
        return drActive || poorAccuracy;
    }

    /**
     * Tied only to DR sticky mode; the pose and profile do not affect the result.
     */
    public boolean shouldShowDashedRoute(Pose pose, RegionProfile profile) {
        return System.currentTimeMillis() / 1000.0 < drStickyUntil;
    }


    /**
     * One distance sample in wall-clock seconds and meters, used by calculateDistanceTrend.
     */
    private static class DistanceHistory {
        double time;
        double distance;

        DistanceHistory(double t, double d) {
            time = t;
            distance = d;
        }
    }

    private static class SpeedHistory {
        double time;
        double speed;

        SpeedHistory(double t, double s) {
            time = t;
            speed = s;
        }
    }

    /**
     * One calibration sample: along-route speed, distance and the pose heading in degrees.
     */
    private static class StepHistory {
        double time;
        double sdot;
        double distance;
        double heading;

        StepHistory(double t, double s, double d, double h) {
            time = t;
            sdot = s;
            distance = d;
            heading = h;
        }
    }

    /**
     * One distance/angle pair that calculateSmoothedMetrics weights by age and position.
     */
    private static class AngleDistanceHistory {
        double time;
        double distance;
        double angle;

        AngleDistanceHistory(double t, double d, double a) {
            time = t;
            distance = d;
            angle = a;
        }
    }

    /**
     * Speed and position at one moment; displacement between the first and last samples is
     * measured with the haversine formula.
     */
    private static class StationaryCheckSample {
        final double time;
        final double speed;
        final double lat;
        final double lng;

        StationaryCheckSample(double t, double s, double la, double ln) {
            time = t;
            speed = s;
            lat = la;
            lng = ln;
        }
    }

    /**
     * Weighted distance and angle, or the newest raw pair when fewer than three samples exist.
     */
    private static class SmoothedMetrics {
        final double distance;
        final double angle;

        SmoothedMetrics(double d, double a) {
            distance = d;
            angle = a;
        }
    }

    /**
     * Running city and highway points; add() sums another partial score into this one.
     */
    private static class ConfigScore {
        double highwayScore;
        double cityScore;

        ConfigScore(double highwayScore, double cityScore) {
            this.highwayScore = highwayScore;
            this.cityScore = cityScore;
        }

        void add(ConfigScore scores) {
            highwayScore += scores.highwayScore;
            cityScore += scores.cityScore;
        }
    }

    /**
     * Forward and backward movement scores in [0, 1] from analyzeMovementConsistency.
     */
    private static class MovementConsistency {
        final double forwardConsistency;
        final double backwardConsistency;

        MovementConsistency(double f, double b) {
            this.forwardConsistency = f;
            this.backwardConsistency = b;
        }
    }

    /**
     * The confidence lives on the shared enum constant, so advance() and rollback() overwrite it
     * for every holder of that constant; MAINTAIN's confidence is never set here.
     */
    public enum StepAdjustmentSuggestion {
        ADVANCE, ROLLBACK, MAINTAIN;

        public double confidence = 0.0;

        public static StepAdjustmentSuggestion advance(double confidence) {
            StepAdjustmentSuggestion result = ADVANCE;
            result.confidence = confidence;
            return result;
        }

        public static StepAdjustmentSuggestion rollback(double confidence) {
            StepAdjustmentSuggestion result = ROLLBACK;
            result.confidence = confidence;
            return result;
        }
    }

    public enum RouteTypeHint {
        HIGHWAY, CITY, UNCERTAIN
    }

    /**
     * getValue() supplies the lowercase label returned by getCurrentConfigMode.
     */
    public enum ConfigMode {
        CITY("city"), HIGHWAY("highway");

        private final String value;

        ConfigMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * As with StepAdjustmentSuggestion, highway() and city() write the confidence onto the shared
     * constant; UNCHANGED keeps 0.0.
     */
    public enum ConfigSuggestion {
        HIGHWAY, CITY, UNCHANGED;

        public double confidence = 0.0;

        public static ConfigSuggestion highway(double confidence) {
            ConfigSuggestion result = HIGHWAY;
            result.confidence = confidence;
            return result;
        }

        public static ConfigSuggestion city(double confidence) {
            ConfigSuggestion result = CITY;
            result.confidence = confidence;
            return result;
        }
    }

    /**
     * The string values are what getCurrentSpeedPattern returns.
     */
    public enum SpeedPattern {
        ACCELERATING("accelerating"), DECELERATING("decelerating"), STABLE("stable"), ENTERING_HIGHWAY("entering_highway"), LEAVING_HIGHWAY("leaving_highway");

        private final String value;

        SpeedPattern(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Whether a reroute was asked and the branch label that produced it; the label can be set even
     * when the backoff interval turned the ask into false.
     */
    public static class RerouteDecision {
        public final boolean askReroute;
        public final String reason;

        public RerouteDecision(boolean askReroute, String reason) {
            this.askReroute = askReroute;
            this.reason = reason;
        }

        @Override
        public String toString() {
            return String.format("RerouteDecision(ask=%b, reason=%s)", askReroute, reason);
        }
    }

    @Override
    public NavigationState detectState(Location routeProjectionLocation, double stepOffRouteThresh, NavProgress navProgress) {
        return null;
    }

    @Override
    public void setOffRouteCallback(OffRouteCallback callback) {
    }

    @Override
    public void resetMovingAwayFromManeuverCounter() {
    }
}
