/*
 * Holds the tuning values read by OptimizedSpeedCalculator and its helpers. The constructor
 * assigns fixed constants, so every instance, through defaultConfig or a Builder, has the same
 * values. Acceleration limits are in m/s², as the calculator's messages label them. The EMA alphas
 * weight the newest speed by signal quality, from 0.7 for excellent down to 0.08 for poor.
 * stationaryConfirmDuration and weakSignalFreezeDuration are compared against seconds, and
 * uiUpdateIntervalMs throttles getSpeedForUI in milliseconds.
 */
package ai.garvevel.navigation.core.speed;

public final class SpeedConfig {

    // Validation thresholds
    public final double maxReliableSpeedAccuracy;
    public final double maxReliablePositionAccuracy;

    // Anomaly detection limits
    public final double maxAcceleration;
    public final double maxDeceleration;
    public final double maxSpeed;

    // EMA filter settings
    public final double alphaExcellent;
    public final double alphaGood;
    public final double alphaFair;
    public final double alphaPoor;

    // Stationary detection
    public final double stationarySpeedThreshold;
    public final double stationaryConfirmDuration;

    // Weak signal handling
    public final double weakSignalFreezeDuration;
    public final double frozenSpeedDecayRate;

    // UI update rate
    public final long uiUpdateIntervalMs;

    public SpeedConfig(Builder builder) {
        maxReliableSpeedAccuracy = 2.5;
        maxReliablePositionAccuracy = 20.0;
        maxAcceleration = 6.0;
        maxDeceleration = 8.0;
        maxSpeed = 66.0;
        alphaExcellent = 0.7;
        alphaGood = 0.4;
        alphaFair = 0.2;
        alphaPoor = 0.08;
        stationarySpeedThreshold = 0.5;
        stationaryConfirmDuration = 2.0;
        weakSignalFreezeDuration = 3.0;
        frozenSpeedDecayRate = 0.28;
        uiUpdateIntervalMs = 1000L;
    }

    // Default config
    public static SpeedConfig defaultConfig() {
        Builder builder = new Builder();
        return new SpeedConfig(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Carries no settings; it only serves as the constructor argument.
     */
    public static final class Builder{
    }
}
