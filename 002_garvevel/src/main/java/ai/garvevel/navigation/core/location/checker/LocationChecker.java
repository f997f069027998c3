/*
 * Base for filters that accept or replace incoming fixes; it holds the fixed update interval used
 * by subclasses and exposes an optional SensorChecker set through setUpSensorChecker.
 */
package ai.garvevel.navigation.core.location.checker;

import android.location.Location;

public abstract class LocationChecker {

  private final long interval;

  LocationChecker(long interval) {
    this.interval = interval;
  }

  public abstract Location checkValidLocation(Location location);

  /**
   * 设置sensor检测器
   * <p>
   * set sensor checker
   */
  public abstract void setUpSensorChecker(
      SensorChecker sensorChecker);

  public abstract SensorChecker getSensorChecker();

  public long getInterval() {
    return interval;
  }
}
