/*
 * Computes the radius beyond which the user counts as off route. Near an intersection of the
 * current or upcoming step the radius comes from a weighted dynamic threshold built from speed,
 * accuracy, a running road-deviation average and bearing difference; elsewhere it is the
 * configured maximum. Either way it is never smaller than accuracy times the dead-reckoning
 * interval. The deviation average is stateful, keyed to the step index, and needs ten samples
 * before it counts.
 */
package ai.garvevel.navigation.core.offroute;

import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.StepIntersection;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfClassification;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.navigation.core.navigation.NavEngineConfig;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.utils.RingBuffer;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class OffRouteThresholdCalculator {
    /**
     * The four weights scale speed, accuracy, deviation and angle factors; the angle weight is
     * subtracted, so a larger bearing difference shrinks the threshold.
     */
    private static final double WEIGHT_SPEED = 0.3;
    private static final double WEIGHT_ACCURACY = 0.4;
    private static final double WEIGHT_DEVIATION = 0.1;
    private static final double WEIGHT_ANGLE = 0.2;
    /**
     * Each deviation sample is capped at this value before averaging, and the average is
     * normalised against it.
     */
    private static final double MAX_DEVIATION = 5.0;
    private static final double MAX_BEARING = 90.0;
    private static final double MEX_SPEED = 33.333333333333336;
    private static final double MAX_ACCURACY = 40.0;

    /**
     * Holds deviation samples for the current step only; it is created with capacity 100 and
     * cleared whenever the step index changes.
     */
    private final RingBuffer<Double> roadDeviationCounter = new RingBuffer<>(100);
    private int currentStepIndex = 0;

    public double createOffRouteRadius(Location location, NavProgress navProgress,
                                       NavEngineConfig navEngineConfig, double roadDeviation, double bearingDifference) {
        boolean isNearingIntersection = isNearingIntersection(Point.fromLngLat(location.getLongitude(), location.getLatitude()), navProgress, navEngineConfig);
        // The dynamic threshold is computed on every call, even when it goes unused, so the
        // deviation buffer gains one sample per call.
        double threshold = calculateDynamicThreshold(location, navEngineConfig, roadDeviation, navProgress.currentLegProgress.currentStepProgress.stepIndex, bearingDifference);
        // Example: accuracy 10 m and a dead-reckoning interval of 3 give a 30 m floor, which
        // overrides any smaller threshold.
        double keepUpLocationIntervalRadius = location.getAccuracy() * navEngineConfig.deadReckoningTimeInterval();
        if (isNearingIntersection) {
            // If nearing the intersection, reroute with dynamic threshold
            return Math.max(threshold, keepUpLocationIntervalRadius);
        } else {
            return Math.max(navEngineConfig.maximumDistanceOffRoute(), keepUpLocationIntervalRadius);
        }
    }

    /**
     * Pools the intersections of the current and upcoming steps and returns true when the closest
     * one lies within maxIntersectionAreaDistance of the raw location; with no intersections at
     * all it returns false.
     */
    boolean isNearingIntersection(Point rawLocation, NavProgress navProgress, NavEngineConfig navEngineConfig) {

        List<StepIntersection> combinedIntersections = new ArrayList<>();

        // Intersections of the current step, if any
        List<StepIntersection> currentStepIntersections = navProgress.currentLegProgress.currentStepProgress.intersections;
        if (currentStepIntersections != null && !currentStepIntersections.isEmpty()) {
            combinedIntersections.addAll(currentStepIntersections);
        }

        // Intersections of the upcoming step, if any
        LegStep upcomingStep = navProgress.currentLegProgress.currentStepProgress.upComingStep;
        if (upcomingStep != null) {
            List<StepIntersection> upcomingStepIntersections = upcomingStep.intersections();
            if (upcomingStepIntersections != null && !upcomingStepIntersections.isEmpty()) {
                combinedIntersections.addAll(upcomingStepIntersections);
            }
        }

        // Check if there are any intersections to process
        if (!combinedIntersections.isEmpty()) {

            // Extract the locations of each step in combinedIntersections
            List<Point> combinedLocations = new ArrayList<>();
            for (StepIntersection intersection : combinedIntersections) {
                combinedLocations.add(intersection.location());
            }

            // Find the nearest combined location to rawLocation
            Point nearest = TurfClassification.nearestPoint(rawLocation, combinedLocations);

            // An exact match is accepted without measuring distance.
            if (nearest.equals(rawLocation)) {
                // If the nearest combined location is exactly at rawLocation, return true
                return true;
            }

            // Calculate the distance between rawLocation and the nearest combined location
            double distanceMeters = TurfMeasurement.distance(rawLocation, nearest, "meters");

            // Check if the calculated distance is within the maxThreshold
            if (distanceMeters <= navEngineConfig.maxIntersectionAreaDistance()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds one capped sample and returns the average of the buffer, or 0 until it holds at least
     * 10 samples. Example: ten samples of 8 m are each stored as 5, so the result is 5.0; with
     * nine samples it is still 0.
     */
    public double calculateRoadDeviation(double roadDeviation, int stepIndex) {

        // Check if stepIndex changed
        if (currentStepIndex != stepIndex) {
            // If stepIndex changed, clear the buffer and update the currentStepIndex
            roadDeviationCounter.clear();
        }

        currentStepIndex = stepIndex; // Update the current step index

        roadDeviationCounter.add(Math.min(roadDeviation, MAX_DEVIATION));

        if (roadDeviationCounter.size() < 10) {
            return 0;
        }
        double sum = 0;
        List<Double> deviations = roadDeviationCounter.toList();
        for (Double deviationValue : deviations) {
            sum += deviationValue;
        }
        return sum / deviations.size(); // Average
    }

    /**
     * Blends the config's minimum and maximum distances by the weighted factors, then scales by an
     * accuracy tier. Example: min 20, max 50, speed half of MEX_SPEED (0.5), accuracy 12 m (0.3),
     * deviation 0, angle 45° (0.5) gives 0.15 + 0.12 + 0 − 0.1 = 0.17, so 20 + 30 × 0.17 = 25.1,
     * and accuracy above 10 multiplies by 1.2 for 30.12.
     */
    public double calculateDynamicThreshold(Location location, NavEngineConfig navEngineConfig,
                                            double averageDeviation, int stepIndex, double angleDifference) {
        double speedFactor = Math.min(location.getSpeed() / MEX_SPEED, 1.0);  // Cap speed impact at 1.0
        double accuracyFactor = Math.min(location.getAccuracy() / MAX_ACCURACY, 1.0);  // Cap accuracy impact

        // The averageDeviation argument is a raw sample here; the running average returned by
        // calculateRoadDeviation is what gets weighted.
        double deviationValue = calculateRoadDeviation(averageDeviation, stepIndex);
        double angleFactor = Math.min(Math.abs(angleDifference) / MAX_BEARING, 1.0);  // Cap angle factor
        double normalizedDeviation = Math.min(Math.max(0, deviationValue) / MAX_DEVIATION, 1.0);

        double threshold;
        double accuracyFactorDoubled = 1.0;  // Default factor for accuracy

        // Adjust threshold range based on accuracy with finer granularity
        if (location.getAccuracy() > 10.0f) {
            accuracyFactorDoubled = 1.2;  // Slightly increase for worse accuracy
        }

        if (location.getAccuracy() > 15.0f) {
            accuracyFactorDoubled = 1.3;  // Slightly increase for worse accuracy
        }

        if (location.getAccuracy() > 20.0f) {
            accuracyFactorDoubled = 1.5;  // Significantly increase for very bad accuracy
        }

        threshold = (navEngineConfig.minimumDistanceBeforeRerouting() + (navEngineConfig.maximumDistanceOffRoute() - navEngineConfig.minimumDistanceBeforeRerouting()) * (
                (speedFactor * WEIGHT_SPEED) + (accuracyFactor * WEIGHT_ACCURACY) + (normalizedDeviation * WEIGHT_DEVIATION) - (angleFactor * WEIGHT_ANGLE)

        )) * accuracyFactorDoubled;

        return threshold;
    }

}
