/*
 * Rejects fixes whose implied acceleration conflicts with the device sensor. Each fix's speed is
 * compared with the last accepted speed over the fixed interval, and the previous fix is returned
 * when the change is large while the sensor reports near-zero motion. The sensor runs only while
 * speed is at most 10.
 */
package ai.garvevel.navigation.core.location.checker;

import ai.garvevel.navigation.core.location.reckoning.SpeedUtils;

import android.location.Location;

public class LocationCheckerImpl extends LocationChecker {


  public LocationCheckerImpl(long interval) {
    super(interval);
  }

  Location lastLocation;

  float lastSpeed = 0;

  float MAX_ENABLE_SENSOR_CHECKER_SPEED = 10;

  private SensorChecker sensorChecker;

  private float getSpeed(Location location) {
    float speed;
    // Only a first fix that carries its own speed uses that speed; otherwise speed is derived from
    // the last accepted fix and this one.
    if (lastLocation == null && location.hasSpeed()) {
      speed = SpeedUtils.getSpeedByDefault(location);
    } else {
      speed = SpeedUtils.calculateSpeedByDT(lastLocation, location);
    }
    return speed;
  }

  private void enableSensorChecker() {
    if (sensorChecker == null) {
      return;
    }
    sensorChecker.startSensor();
  }

  private void disableSensorChecker() {
    if (sensorChecker == null) {
      return;
    }
    sensorChecker.stopSensor();
  }

  /**
   * 检测当前定位是否有效
   */
  @Override
  public Location checkValidLocation(Location location) {
    // The first fix is always accepted and seeds lastSpeed and lastLocation.
    if (lastLocation == null) {
      lastSpeed = getSpeed(location);
      lastLocation = location;
      return location;
    }
    float speed = getSpeed(location);

    if (speed <= MAX_ENABLE_SENSOR_CHECKER_SPEED) {
      enableSensorChecker();
    } else {
      disableSensorChecker();
    }

    if (sensorChecker == null) {
      lastLocation = location;
      return location;
    }

    long interval = getInterval();
    float ds = Math.abs(speed - lastSpeed);

    // For example, speed 12, lastSpeed 2 and interval 1000 give ds 10 and acceleratedSpeed 10,
    // which is over 5; with a motion of 0.5 the fix is dropped and lastLocation and lastSpeed stay
    // unchanged.
    float acceleratedSpeed = ds * 1000 / interval;
    double calculateAcceleration = sensorChecker.acceleratedSpeed();

    if (calculateAcceleration >= 0 && calculateAcceleration < 1 && acceleratedSpeed > 5) {
      return lastLocation;
    } else {
      lastSpeed = speed;
      lastLocation = location;
      return location;
    }
  }


  @Override
  public void setUpSensorChecker(SensorChecker sensorChecker) {
    this.sensorChecker = sensorChecker;
  }

  @Override
  public SensorChecker getSensorChecker() {
    return sensorChecker;
  }
}
