/*
 * Maps a speed accuracy to a quality band using inclusive upper bounds: 0.4 gives EXCELLENT, 1.5
 * GOOD, 2.5 FAIR, 3.0 POOR. A negative accuracy also gives POOR.
 */
package ai.garvevel.navigation.core.speed;

public enum SpeedQuality {
    EXCELLENT(0.5),
    GOOD(1.5),
    FAIR(2.5),
    POOR(Double.MAX_VALUE);

    private final double threshold;

    SpeedQuality(double threshold) {
        this.threshold = threshold;
    }

    public static SpeedQuality qualityFor(double speedAccuracyMps) {
        if (speedAccuracyMps < 0) {
            return POOR;
        } else if (speedAccuracyMps <= EXCELLENT.threshold) {
            return EXCELLENT;
        } else if (speedAccuracyMps <= GOOD.threshold) {
            return GOOD;
        } else if (speedAccuracyMps <= FAIR.threshold) {
            return FAIR;
        } else {
            return POOR;
        }
    }
}
