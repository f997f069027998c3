/*
 * Turns a stream of location fixes into a smoothed speed with clamping, stationary detection and
 * weak-signal decay. updateSpeed must be called for each fix and updates all shared state.
 * getSpeedForUI reads that state at most once per configured interval and may apply stationary
 * zeroing or decay. Fixes without a usable speed get a slowly weighted distance/time estimate.
 * Poor-quality fixes leave the speed unchanged. Good fixes are clamped against speed, acceleration
 * and deceleration limits, then blended with a quality-dependent EMA.
 */
package ai.garvevel.navigation.core.speed;

import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.navigation.internal.core.FlaggedDistance;
import ai.garvevel.navigation.internal.core.SpeedConfigHolder;
import ai.garvevel.navigation.internal.core.SpeedConfigState;
import ai.garvevel.navigation.internal.core.SpeedSample;

import android.location.Location;

import java.util.ArrayDeque;
import java.util.Queue;

public class OptimizedSpeedCalculator {
    // Configuration
    public final SpeedConfig config;
    public final SpeedConfigHolder speedFilter;
    /**
     * Holds the EMA state; smoothedSpeed only counts once initialized is true.
     */
    public final SpeedConfigState smoother;

    // State
    public double currentSpeed;
    /**
     * Post-clamp speed of the last good fix, used as the base for the acceleration check; it is
     * unsmoothed.
     */
    public double lastFilteredSpeed;
    /**
     * Set only by good fixes; 0 means no good fix yet, which skips the clamping on the first one.
     */
    public double previousTimestamp;
    public SpeedSample lastFix;
    /**
     * Rolling window of up to five smoothed speeds used for stationary detection.
     */
    public final Queue<Double> recentSpeeds;
    /**
     * 0 means no slow stretch is being timed.
     */
    public double stationaryStartTime;
    public boolean stationary;
    public double lastGoodFixTime;
    public boolean weakSignal;

    // UI update throttling
    public long lastUiUpdateMs;

    // Statistics
    public int sampleCount;
    public int anomalyCount;
    public int weakSignalCount;

    public OptimizedSpeedCalculator(SpeedConfig _config) {
        config = _config;
        speedFilter = new ai.garvevel.navigation.internal.core.SpeedConfigHolder(_config);
        smoother = new ai.garvevel.navigation.internal.core.SpeedConfigState(_config);

        // State initialization
        currentSpeed = 0.0;
        lastFilteredSpeed = 0.0;
        previousTimestamp = 0.0;
        lastFix = null;
        recentSpeeds = new ArrayDeque<>(5);
        stationaryStartTime = 0.0;
        stationary = false;
        lastGoodFixTime = 0.0;
        weakSignal = false;
        lastUiUpdateMs = 0;

        // Statistics
        sampleCount = 0;
        anomalyCount = 0;
        weakSignalCount = 0;
    }

    // Main update method - call this every GPS fix!
    public final double updateSpeed(Location location) {
        // A missing fix counts as weak signal but not as a sample, and keeps the previous speed.
        if (location == null) {
            weakSignal = true;
            weakSignalCount++;
            return currentSpeed;
        }

        // Convert to sample
        SpeedSample sample = SpeedSample.fromLocation(location);
        sampleCount++;

        // CASE 1: No speed or invalid
        if (!sample.hasSpeed || sample.speed < 0) {
            if (lastFix == null) {
                // No previous fix - can't estimate
                return currentSpeed;
            }

            // Calculate manually if no speed
            double dt = sample.timeSeconds - lastFix.timeSeconds;

            // Time going backwards, duplicate timestamps and gaps over 10 s are ignored so they
            // cannot produce a bogus estimate.
            if (dt <= 0 || dt > 10) {
                return currentSpeed;
            }

            // Calculate distance
            double distance = TurfMeasurement.distance(Point.fromLngLat(lastFix.longitude, lastFix.latitude),
                    Point.fromLngLat(sample.longitude, sample.latitude),
                    "meters");
            double calculatedSpeed = distance / dt;

            // Filter with low weight
            double alpha = 0.05; // Very low weight

            // For example lastFix at t=100 and this fix at t=102 with 20 m between them gives 10
            // m/s; a current 5 m/s becomes 0.05*10 + 0.95*5 = 5.25.
            currentSpeed = alpha * calculatedSpeed + (1 - alpha) * currentSpeed;
            lastFix = sample;
            weakSignal = true;
            return currentSpeed;
        }

        // CASE 2: Poor/unsafe signal - don't trust raw speed
        if (sample.speedQuality == SpeedQuality.POOR) {
            weakSignal = true;
            weakSignalCount++;

            if(lastFix != null){
                lastFix = sample;
            }

            return currentSpeed;
        }
        // CASE 3: Good speed signal - check for anomalies
        double rawSpeed = sample.speed;

        double dt = 0.0;
        // A gap of 10 s or more, or a first good fix, skips clamping, so the raw speed goes
        // straight to smoothing.
        if (previousTimestamp > 0) {
            dt = sample.timeSeconds - previousTimestamp;
            if (dt > 0 && dt < 10) {
                // Reject invalid speeds and clamp implausible speeds and accelerations
                FlaggedDistance res;
                if (dt <= 0 || dt > 10) {
                    res = new FlaggedDistance(false, 0.0);
                } else if (rawSpeed < 0) {
                    res = new FlaggedDistance(false, 0.0);
                } else if (rawSpeed > speedFilter.config.maxSpeed) {
                    res = new FlaggedDistance(true, speedFilter.config.maxSpeed);
                } else {
                    // Example with maxAcceleration 6: last 10 m/s, raw 30 m/s, dt 1 s gives 20
                    // m/s², so the speed is limited to 16; with maxDeceleration 8, a drop from 20
                    // to 0 in 1 s is limited to 12.
                    double acceleration = (rawSpeed - lastFilteredSpeed) / dt;
                    if (acceleration > speedFilter.config.maxAcceleration) {
                        double limitedSpeed = speedFilter.config.maxAcceleration * dt + lastFilteredSpeed;
                        String.format("Acceleration %.2f exceeds max %.2f m/s\u00b2",
                                acceleration, speedFilter.config.maxAcceleration);
                        res = new FlaggedDistance(true, limitedSpeed);
                    } else if (acceleration < -speedFilter.config.maxDeceleration) {
                        double limitedSpeed = Math.max(0.0, lastFilteredSpeed - speedFilter.config.maxDeceleration * dt);
                        String.format("Deceleration %.2f exceeds max %.2f m/s\u00b2",
                                Math.abs(acceleration), speedFilter.config.maxDeceleration);
                        res = new FlaggedDistance(true, limitedSpeed);
                    } else {
                        res = new FlaggedDistance(true, rawSpeed);
                    }
                }
                if(!res.flag){
                    return currentSpeed;
                }
                rawSpeed = res.distance;
                SpeedSample filteredSample = new SpeedSample(rawSpeed,
                        sample.speedAccuracy,
                        sample.timeSeconds,
                        sample.accuracy,
                        sample.latitude,
                        sample.longitude,
                        true,
                        sample.hasSpeedAccuracy);

                // Any clamped value that differs from the raw speed counts as one anomaly.
                if (res.distance != sample.speed) {
                    // Anomaly detected
                    anomalyCount++;
                }
                sample = filteredSample;
            }
        }

        // Dynamic EMA smoothing based on quality
        double smoothedSpeed = sample.speed;
        // The first good fix seeds the EMA directly, so there is no ramp up from zero.
        if (!smoother.active) {
            smoother.speed = smoothedSpeed;
            smoother.active = true;
        } else {
            double alpha;
            switch (sample.speedQuality) {
                case EXCELLENT:
                    alpha = smoother.config.alphaExcellent;
                    break;
                case GOOD:
                    alpha = smoother.config.alphaGood;
                    break;
                case FAIR:
                    alpha = smoother.config.alphaFair;
                    break;
                case POOR:
                    alpha = smoother.config.alphaPoor;
                    break;
                default:
                    alpha = smoother.config.alphaFair;
                    break;
            }
            // Example with alphaGood 0.4: new 16 and prior 10 give 0.4*16 + 0.6*10 = 12.4.
            smoothedSpeed = alpha * smoothedSpeed + (1.0 - alpha) * smoother.speed;
            smoother.speed = smoothedSpeed;
        }
        currentSpeed = smoothedSpeed;
        // The clamped, unsmoothed value is kept so the next acceleration check compares raw
        // against raw.
        lastFilteredSpeed = sample.speed;

        // Update state
        previousTimestamp = sample.timeSeconds;
        lastGoodFixTime = sample.timeSeconds;
        lastFix = sample;
        weakSignal = false;

        // CHECK STATIONARY CONDITION
        recentSpeeds.offer(currentSpeed);

        // Caps the window at five; the oldest speed is dropped first.
        if(recentSpeeds.size() > 5){
            recentSpeeds.poll();
        }

        boolean isSlow = true;

        for(double speed : recentSpeeds){
            if(speed > config.stationarySpeedThreshold){
                isSlow = false;
                break;
            }
        }

        // Needs at least three speeds, all at or below the threshold; stationary is set only after
        // that slow stretch has lasted stationaryConfirmDuration seconds, and any faster speed
        // resets the timer.
        if (isSlow && recentSpeeds.size() >= 3) {
            if (stationaryStartTime == 0) {
                stationaryStartTime = sample.timeSeconds;
            }

            // Confirm after the configured duration
            if (sample.timeSeconds - stationaryStartTime >= config.stationaryConfirmDuration) {
                stationary = true;
            }
        } else {
            stationaryStartTime = 0;
            stationary = false;
        }

        return currentSpeed;
    }

    // Get speed for UI display
    public final double getSpeedForUI() {
        long nowMs = System.currentTimeMillis();

        // Throttle UI updates (only update every X ms)
        if (nowMs - lastUiUpdateMs < config.uiUpdateIntervalMs) {
            // Return last value, don't re-process
            return stationary ? 0.0 : currentSpeed;
        }

        // Safe to update
        long previousUiUpdateMs = lastUiUpdateMs;
        lastUiUpdateMs = nowMs;

        // If stationary, return 0
        if (stationary) {
            return 0.0;
        }

        // If weak signal, apply decay
        if (weakSignal) {
            // Compares wall-clock seconds with lastGoodFixTime, so this relies on fix times being
            // on that same clock.
            double timeSinceGoodFix = (System.currentTimeMillis() / 1000.0) - lastGoodFixTime;

            if (timeSinceGoodFix > config.weakSignalFreezeDuration) {
                // Decay speed over time
                double excessTime = Math.min(timeSinceGoodFix - config.weakSignalFreezeDuration,
                        (nowMs - previousUiUpdateMs) / 1000.0);
                // Example: 5 s since the last good fix with a 3 s freeze leaves 2 s excess,
                // removing 2*0.28 = 0.56 m/s. Because currentSpeed is overwritten, later calls
                // subtract only the time elapsed since the previous UI update.
                double decayed = currentSpeed - (excessTime * config.frozenSpeedDecayRate);
                currentSpeed = Math.max(0, decayed);
            }
        }

        return currentSpeed;
    }

    // Reset state
    public final void reset() {
        // Returns every field to its constructor value, including the smoother, so the next good
        // fix seeds the EMA again.
        smoother.speed = 0.0;
        smoother.active = false;
        currentSpeed = 0.0;
        lastFilteredSpeed = 0.0;
        previousTimestamp = 0.0;
        lastFix = null;
        recentSpeeds.clear();
        stationaryStartTime = 0.0;
        stationary = false;
        lastGoodFixTime = 0.0;
        weakSignal = false;
        lastUiUpdateMs = 0;
        sampleCount = 0;
        anomalyCount = 0;
        weakSignalCount = 0;
    }

    // Getters
    public final double getCurrentSpeed() {
        return currentSpeed;
    }
    public final boolean isStationary() {
        return stationary;
    }
    public final boolean isInWeakSignalMode() {
        return weakSignal;
    }
    public final String getStatistics() {
        // Percentages are given against sampleCount and print as 0 before any sample.
        return String.format(
                "Total: %d, Anomalies: %d (%.1f%%), WeakSignal: %d (%.1f%%)",
                sampleCount,
                anomalyCount,
                sampleCount > 0 ? (anomalyCount * 100.0 / sampleCount) : 0,
                weakSignalCount,
                sampleCount > 0 ? (weakSignalCount * 100.0 / sampleCount) : 0
        );
    }
}
