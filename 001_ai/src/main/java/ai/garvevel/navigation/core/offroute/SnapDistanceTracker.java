package ai.garvevel.navigation.core.offroute;

import ai.garvevel.navigation.core.navigation.NavEngineConfig;
import ai.garvevel.navigation.core.utils.LogUtil;
import ai.garvevel.navigation.core.utils.RingBuffer;

import android.location.Location;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * compare snap distance trend by tracking check point distance from map matching snap info and it's accuracy.
 * return false when the current snap distance moves away from the tracked average beyond a tolerance.
 * the tolerance grows when speeding beyond 60 km/hr.
 */
public class SnapDistanceTracker {

  private final static double MAX_SPEED_PER_HOUR = 100 * 1000; //27.7 mps (meter per second)
  private final static double MAX_SPEED_PER_SEC = roundUpTo2(MAX_SPEED_PER_HOUR/3600);
  private final static double SPEED_SIXTH_KMH = 60 * 1000; //17 mps (meter per second)
  private final static double SPEED_SIXTY_KMH_PER_SEC = roundUpTo2(SPEED_SIXTH_KMH/3600);


  /**
   * distance in meter
   */
  private final static double MINIMUM_ACCEPTABLE_ACCURACY = 20d;
  private final static int DEFAULT_TRACKER_SIZE = 20;
  private final RingBuffer<SnapInfo> snapDistanceTracker = new RingBuffer<>(DEFAULT_TRACKER_SIZE);

  private final static boolean debugOn = false;
  private void snapDistanceLogging(String message) {
    LogUtil.w("checkSnapDistance", message);
  }

  /**
   * Rounds to the nearest hundredth, not upward: 27.777 becomes 27.78, 1.234 becomes 1.23.
   */
  private static double roundUpTo2(double num)
  {
    return Math.round(num * 100.0) / 100.0;
  }

  private static float roundUpTo2(float num) {
    return Math.round(num * 100.0f) / 100.0f;
  }

  private static double calcDistanceOffsetTolerance(float accuracy, double speed){

    // map a user tolerance zone considering accuracy indicator and normal speeding
    double result = (2 * sigmoid(accuracy)) + getSpeedWeight(speed);
    // Accuracy is non-negative, so 2 * sigmoid lies in [1, 2); e.g. accuracy 10 at 16.67 mps gives
    // 2.00 + 2 = 4.00.
    return roundUpTo2(result);
  }

  private static double sigmoid(double input)
  {
    // Equal to Math.exp(-input).
    return 1.0 / (1.0 + Math.pow(Math.exp(1.0), - input));
  }

  /**
   * raise the weight above 2, up to 8, for speeds beyond 60 kph.
   * Weights is only 2 up to 60 kph
   */
  private static double getSpeedWeight(double input){
    double result = 2.0d;
    if(input > SPEED_SIXTY_KMH_PER_SEC){
      // A sigmoid of a positive input is above 0.5, so the weight jumps from 2 to about 5 just
      // past 60 km/h; e.g. 20.67 mps gives sigmoid(2) ≈ 0.88, weight ≈ 7.28.
      double speedWeight = sigmoid((input - SPEED_SIXTY_KMH_PER_SEC)/2) * 6;
      result += speedWeight;
    }
    return result;
  }

  public SnapDistanceTracker() {

  }

  /**
   * return true if pass check
   */
  boolean verify(double distanceFromTrueLocation, Location location, NavEngineConfig navEngineConfig) {

    if (!navEngineConfig.enableSnapDistanceTracker()) {
      return true;
    }

    double distance = roundUpTo2(distanceFromTrueLocation);
    snapDistanceLogging("==============================================");
    snapDistanceLogging("has speed:" + location.hasSpeed());

    //without a reported speed, assume 60 km/hr
    double speed = SPEED_SIXTY_KMH_PER_SEC;
    if (location.hasSpeed()) {
      speed = location.getSpeed();

      snapDistanceLogging("speed:" + location.getSpeed());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        snapDistanceLogging("has speed accuracy:" + location.hasSpeedAccuracy());
        if (location.hasSpeedAccuracy()) {
          float speedAccuracy = location.getSpeedAccuracyMetersPerSecond();
          snapDistanceLogging("speedAccuracy:" + location.getSpeedAccuracyMetersPerSecond());
          if (speedAccuracy > 5 || location.getSpeed() > MAX_SPEED_PER_SEC) {
            //if speedAccuracy is more than 5 mps, skip accuracy check
            return true;
          }
        } else {
          if (location.getSpeed() > MAX_SPEED_PER_SEC) {
            //only do check on speed is lower than 100 km/hr, hi-speed true location may deviate from snap-distance
            // ,not necessary off-route
            return true;
          }
        }
      } else {
        if (location.getSpeed() > MAX_SPEED_PER_SEC) {
          return true;
        }
      }
    }

    // Needs at least two recorded samples; until then, and after clearCounter, every call passes
    // and only records.
    if (snapDistanceTracker.size() > 1) {

      // Stays -1 when no recorded sample had accuracy; then accuracyDiff is accuracy + 1, so only
      // a fix of 1 m or better reaches the offset test.
      float averageAccuracy = -1;
      double averageSnapDistance = -1;
      List<Float> accuracyList = new ArrayList<>();
      List<Double> snapDistanceList = new ArrayList<>();
      for (SnapInfo snapInfo : snapDistanceTracker) {
        if (snapInfo.hasAccuracy()) {
          accuracyList.add(snapInfo.getAccuracy());
        }
        snapDistanceList.add(snapInfo.getSnapDistance());
      }

      if (!accuracyList.isEmpty()) {
        float accuracySum = 0;
        for (int i=0; i<accuracyList.size(); i++) {
          accuracySum += accuracyList.get(i);
        }
        averageAccuracy = roundUpTo2(accuracySum / accuracyList.size());
      }

      // Always true here, since every recorded sample contributes a distance.
      if (!snapDistanceList.isEmpty()) {
        double snapDistanceSum = 0;
        for (int i=0; i<snapDistanceList.size(); i++) {
          snapDistanceSum += snapDistanceList.get(i);
        }

        snapDistanceLogging("snapDistanceSum:" + snapDistanceSum);
        snapDistanceLogging("snapDistanceList size:" + snapDistanceList.size());
        snapDistanceLogging("averageSnapDistance:" + averageSnapDistance);
        averageSnapDistance = roundUpTo2(snapDistanceSum / snapDistanceList.size());
      }

      snapDistanceLogging("size:" + snapDistanceTracker.size());
      snapDistanceLogging("trueDistanceFromStep:" + distance);
      snapDistanceLogging("hasAccuracy:" + location.hasAccuracy());
      snapDistanceLogging("accuracy:" + location.getAccuracy());
      snapDistanceLogging("averageAccuracy:" + averageAccuracy);
      snapDistanceLogging("averageSnapDistance:" + averageSnapDistance);

      // only trigger off-route when
      // 1. has accuracy
      // 2. accuracy <= MINIMUM_ACCEPTABLE_ACCURACY
      // 3. phone accuracy exceeds the average accuracy by at most 2 meter

      if (location.hasAccuracy() && location.getAccuracy() <= MINIMUM_ACCEPTABLE_ACCURACY) {

        float accuracyDiff = location.getAccuracy() - averageAccuracy;
        if (accuracyDiff <= 2) {

          // A fix worse than the average by up to 2 m widens the allowance by that gap; a better
          // fix adds nothing.
          float accuracyLessOrEquals = accuracyDiff > 0 ? accuracyDiff : 0;
          // calculate off-route tolerance distance by speed + accuracy position
          double distanceOffset = roundUpTo2(distance - averageSnapDistance);

          snapDistanceLogging("distanceOffset:" + distanceOffset);
          if (distanceOffset > accuracyLessOrEquals + calcDistanceOffsetTolerance(location.getAccuracy(), speed)) {
            snapDistanceLogging("trigger offroute!!!");
            return false;
          }

        }

      }

    }

    // Only reached when the check passes, so a rejected point never shifts the averages; the early
    // returns above (disabled tracker, high speed, poor speed accuracy) record nothing either.
    SnapInfo snapInfo = new SnapInfo(distance, location.hasAccuracy(), location.getAccuracy());
    snapDistanceTracker.add(snapInfo);
    snapDistanceLogging("add new point");

    return true;
  }

  void clearCounter() {
    snapDistanceTracker.clear();
  }
}
