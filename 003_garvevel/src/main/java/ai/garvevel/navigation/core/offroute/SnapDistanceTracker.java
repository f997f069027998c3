/*
 * Decides whether a new fix's distance from the current step still fits recent history, and
 * returns false to report off-route. verify keeps a history of SnapInfo entries. Once it holds
 * more than one, verify averages their snap distances and accuracies and tests the new fix against
 * those averages, with a tolerance built from the fix's accuracy and speed. Fixes skipped for high
 * speed or poor speed accuracy return true but are not recorded, and neither are fixes that
 * trigger off-route. clearCounter empties the history that verify reads.
 */
package ai.garvevel.navigation.core.offroute;

import ai.garvevel.navigation.core.navigation.NavEngineConfig;
import ai.garvevel.navigation.core.utils.RingBuffer;

import android.location.Location;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SnapDistanceTracker {
    /**
     * Distances are in meters, so 100000 m per hour becomes 27.78 m/s below, matching the m/s unit
     * of Location.getSpeed.
     */
    private final static double MAX_SPEED_PER_HOUR = 100000; // 100 kilometers per hour
    private final static double MAX_SPEED_PER_SEC = roundUpTo2(MAX_SPEED_PER_HOUR / 3600); // 100 kilometers per hour
    /**
     * 60000 m per hour gives 16.67 m/s (16.666... rounded), the default speed for fixes without
     * one and the point above which getSpeedWeight grows.
     */
    private final static double SPEED_SIXTH_KMH = 60000; // 60  kilometers per hour
    private final static double SPEED_SIXTY_KMH_PER_SEC = roundUpTo2(SPEED_SIXTH_KMH / 3600); // 60  kilometers per hour
    /**
     * Upper bound in meters on the fix's accuracy radius; only fixes with an accuracy of 20 m or
     * better are compared.
     */
    private final static double MINIMUM_ACCEPTABLE_ACCURACY = 20; // 20 meters
    private final static int DEFAULT_TRACKER_SIZE = 20;
    /**
     * History of recent fixes, created with a size of 20; read by verify and emptied by
     * clearCounter.
     */
    private final RingBuffer<SnapInfo> snapDistanceTracker = new RingBuffer<>(DEFAULT_TRACKER_SIZE);

    /**
     * Rounds to the nearest hundredth with Math.round (halves go up), e.g. 27.777... becomes 27.78
     * and 1.234 becomes 1.23.
     */
    private static double roundUpTo2(double num) {
        return Math.round(num * 100.0d) / 100.0d;
    }

    private static float roundUpTo2(float num) {
        return Math.round(num * 100f) / 100F;
    }

    /**
     * Tolerance in meters: 2 * sigmoid(accuracy) lies from 1 up to 2 for non-negative accuracy,
     * plus a speed weight from 2 to below 8. Example: accuracy 5 and speed 10 m/s give 2 * 0.9933
     * + 2 = 3.99.
     */
    private static double calcDistanceOffsetTolerance(float accuracy, double speed) {
        return roundUpTo2(2 * sigmoid(accuracy) + getSpeedWeight(speed));
    }

    /**
     * Logistic function 1 / (1 + e^-x), since Math.pow(Math.exp(1), -x) is e^-x; sigmoid(0) = 0.5
     * and large x approach 1.
     */
    private static double sigmoid(double x) {
        return 1 / (1 + Math.pow(Math.exp(1), -x));
    }

    // base weight of 2, raised by up to 6 when the speed exceeds 60 km/h
    private static double getSpeedWeight(double speed) {
        double speedWeight = 2;
        if (speed > SPEED_SIXTY_KMH_PER_SEC)
        {
            // Halving the excess slows the rise: at 20.67 m/s the factor is 2, sigmoid(2) ≈ 0.881,
            // so the weight is 2 + 5.28 = 7.28.
            double speedFactor = (speed - SPEED_SIXTY_KMH_PER_SEC) / 2;
            speedWeight += 6 * sigmoid(speedFactor);
        }
        return speedWeight;
    }

    boolean verify(double distanceFromStep, Location location, NavEngineConfig config) {
        // When disabled, every fix passes and nothing is recorded.
        if (!config.enableSnapDistanceTracker()) {
            return true;
        }
        double trueDistanceFromStep = roundUpTo2(distanceFromStep);
        snapDistanceLogging("==============================================");
        snapDistanceLogging("has speed:" + location.hasSpeed());
        // Fixes without a speed count as exactly 16.67 m/s, which is not above the threshold, so
        // their speed weight stays 2.
        double currentSpeed = SPEED_SIXTY_KMH_PER_SEC;
        if (location.hasSpeed()) {
            currentSpeed = location.getSpeed();
            snapDistanceLogging("speed:" + location.getSpeed());

            // Speed accuracy is only read on API 26 and higher; older devices check the speed
            // limit alone.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
                snapDistanceLogging("has speed accuracy:" + location.hasSpeedAccuracy());
                if (location.hasSpeedAccuracy()) {
                    float speedAccuracy = location.getSpeedAccuracyMetersPerSecond();
                    snapDistanceLogging("speedAccuracy:" + location.getSpeedAccuracyMetersPerSecond());
                    // Speed uncertain by more than 5 m/s, or above 27.78 m/s, ends the check as
                    // on-route and leaves the history unchanged.
                    if (speedAccuracy > 5 || location.getSpeed() > MAX_SPEED_PER_SEC) {
                        return true;
                    }
                } else {
                    if (location.getSpeed() > MAX_SPEED_PER_SEC) {
                        return true;
                    }
                }
            } else {
                if (location.getSpeed() > MAX_SPEED_PER_SEC) {
                    return true;
                }
            }
        }

        // Comparison needs at least two stored fixes; until then each fix is only recorded.
        if (snapDistanceTracker.size() > 1) {
            double averageSnapDistance = -1;
            float averageAccuracy = -1;
            List<Float> listAccuracy = new ArrayList<>();
            List<Double> snapDistanceList = new ArrayList<>();

            Iterator<SnapInfo> iter = snapDistanceTracker.iterator();
            while (iter.hasNext()) {
                SnapInfo snapInfo = iter.next();
                // Only entries that carried an accuracy enter the accuracy average, while every
                // entry enters the distance average.
                if (snapInfo.hasAccuracy()) {
                    listAccuracy.add(snapInfo.getAccuracy());
                }
                snapDistanceList.add(snapInfo.getSnapDistance());
            }
            if (!listAccuracy.isEmpty()) {
                float accuracySum = 0.f;
                for (int i = 0; i < listAccuracy.size(); i++) {
                    accuracySum += listAccuracy.get(i);
                }
                // If no stored entry had an accuracy, averageAccuracy stays -1.
                averageAccuracy = roundUpTo2(accuracySum / listAccuracy.size());
            }
            if (!snapDistanceList.isEmpty()) {
                double snapDistanceSum = 0.f;
                for (int i = 0; i < snapDistanceList.size(); i++) {
                    snapDistanceSum += snapDistanceList.get(i);
                }
                snapDistanceLogging("snapDistanceSum:" + snapDistanceSum);
                snapDistanceLogging("snapDistanceList size:" + snapDistanceList.size());
                snapDistanceLogging("averageSnapDistance:" + averageSnapDistance);
                averageSnapDistance = roundUpTo2(snapDistanceSum / snapDistanceList.size());
            }

            snapDistanceLogging("size:" + snapDistanceTracker.size());
            snapDistanceLogging("trueDistanceFromStep:" + trueDistanceFromStep);
            snapDistanceLogging("hasAccuracy:" + location.hasAccuracy());
            snapDistanceLogging("accuracy:" + location.getAccuracy());
            snapDistanceLogging("averageAccuracy:" + averageAccuracy);
            snapDistanceLogging("averageSnapDistance:" + averageSnapDistance);
            // Fixes with no accuracy, or one worse than 20 m, skip the comparison and are
            // recorded.
            if (location.hasAccuracy() && location.getAccuracy() <= MINIMUM_ACCEPTABLE_ACCURACY) {
                // When averageAccuracy is -1 this difference is the accuracy plus 1, so the
                // comparison runs only for an accuracy of at most 1 m.
                float accuracyDifference = location.getAccuracy() - averageAccuracy;
                if (accuracyDifference <= 2) {
                    // A fix more precise than the average gets no extra allowance; one up to 2 m
                    // less precise widens the tolerance by that difference, and one more than 2 m
                    // worse skips the comparison.
                    accuracyDifference = accuracyDifference > 0 ? accuracyDifference : 0;
                    double distanceOffset = roundUpTo2(trueDistanceFromStep - averageSnapDistance);
                    snapDistanceLogging("distanceOffset:" + distanceOffset);
                    double distanceOffsetTolerance = calcDistanceOffsetTolerance(location.getAccuracy(), currentSpeed);
                    // Example: average snap 3.00 m, new distance 8.00 m, accuracy 5 at 10 m/s:
                    // offset 5.00 exceeds 3.99 + 0, so off-route is reported.
                    if (distanceOffset > (distanceOffsetTolerance + accuracyDifference)) {
                        snapDistanceLogging("trigger offroute!!!");
                        // The offending fix is not recorded, so the averages keep reflecting
                        // earlier fixes.
                        return false;
                    }
                }
            }
        }

        SnapInfo snapInfo = new SnapInfo(trueDistanceFromStep, location.hasAccuracy(), location.getAccuracy());
        snapDistanceTracker.add(snapInfo);
        snapDistanceLogging("add new point");
        return true;
    }

    /**
     * After this, the next two fixes are only recorded before comparisons resume.
     */
    void clearCounter() {
        snapDistanceTracker.clear();
    }

    // logging is disabled
    private void snapDistanceLogging(String logInfo) {
    }
}
