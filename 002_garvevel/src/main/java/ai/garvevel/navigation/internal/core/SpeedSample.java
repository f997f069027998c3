package ai.garvevel.navigation.internal.core;

import ai.garvevel.navigation.core.speed.SpeedQuality;

import android.location.Location;
import android.os.Build;

/**
 * One raw location candidate that can participate in speed estimation.
 */
public final class SpeedSample {
    public final double speed;
    public final double speedAccuracy;
    public final double timeSeconds;
    public final double accuracy;
    public final double latitude;
    public final double longitude;
    public final boolean hasSpeed;
    public final boolean hasSpeedAccuracy;
    public final SpeedQuality speedQuality;

    public SpeedSample(
            double speed,
            double speedAccuracy,
            double timeSeconds,
            double accuracy,
            double latitude,
            double longitude,
            boolean hasSpeed,
            boolean hasSpeedAccuracy
    ) {
        this.speed = speed;
        this.speedAccuracy = speedAccuracy;
        this.timeSeconds = timeSeconds;
        this.accuracy = accuracy;
        this.latitude = latitude;
        this.longitude = longitude;
        this.hasSpeed = hasSpeed;
        this.hasSpeedAccuracy = hasSpeedAccuracy;

        // Absent or negative speed is POOR; with a speed accuracy, SpeedQuality.qualityFor
        // decides; otherwise horizontal accuracy decides, so 8 m gives GOOD, 15 m FAIR and 25 m
        // POOR.
        speedQuality = (hasSpeed && !(speed < 0.0))
                ? (hasSpeedAccuracy
                ? SpeedQuality.qualityFor(speedAccuracy)
                : (accuracy < 10.0
                ? SpeedQuality.GOOD
                : (accuracy < 20.0 ? SpeedQuality.FAIR : SpeedQuality.POOR)))
                : SpeedQuality.POOR;
    }

    public static SpeedSample fromLocation(Location location) {
        // Missing speed becomes -1 with hasSpeed false, which grades POOR.
        double speed = location.hasSpeed() ? location.getSpeed() : -1.0;
        double speedAccuracy = -1.0;
        boolean hasSpeedAccuracy = false;
        // Speed accuracy is read only from API 26.
        if (Build.VERSION.SDK_INT >= 26 && location.hasSpeedAccuracy()) {
            speedAccuracy = location.getSpeedAccuracyMetersPerSecond();
            hasSpeedAccuracy = true;
        }
        // Time goes from milliseconds to seconds; missing horizontal accuracy becomes 100 m, which
        // grades POOR when speed accuracy is absent.
        return new SpeedSample(
                speed,
                speedAccuracy,
                location.getTime() / 1000.0,
                location.hasAccuracy() ? location.getAccuracy() : 100.0,
                location.getLatitude(),
                location.getLongitude(),
                location.hasSpeed(),
                hasSpeedAccuracy
        );
    }
}
