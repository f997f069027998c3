/*
 * Contract for a motion sensor that can start, stop and report acceleration.
 */
package ai.garvevel.navigation.core.location.checker;

public interface SensorChecker {

  void startSensor();

  void stopSensor();

  boolean isVehicleStop();

  double acceleratedSpeed();
}
