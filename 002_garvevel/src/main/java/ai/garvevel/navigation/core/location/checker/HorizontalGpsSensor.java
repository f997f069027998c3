/*
 * Implements SensorChecker with the linear-acceleration sensor. While registered, it samples the
 * magnitude of a reading at most every 200 ms, stores it as motion, and marks the vehicle stopped
 * when that magnitude is below 1. startSensor and stopSensor use hasRegister so the listener is
 * never registered or unregistered twice.
 */
package ai.garvevel.navigation.core.location.checker;

import ai.garvevel.navigation.core.utils.LogUtil;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class HorizontalGpsSensor implements SensorChecker {

  private final SensorManager sensorManager;
  private final Sensor sensor;

  private long lastTick = System.currentTimeMillis();
  private boolean isVehicleStop = false;

  /**
   * Minus one means no sample yet, and stopSensor puts it back; LocationCheckerImpl treats
   * negative values as no reading.
   */
  double motion = -1;

  private boolean hasRegister = false;

  SensorEventListener accelListener =
      new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
          if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            long currentSensorTick = System.currentTimeMillis();
            // lastTick starts at construction, so events within 200 ms of construction or of the
            // previous sample are dropped.
            if (currentSensorTick - lastTick > 200) {
              lastTick = currentSensorTick;
              // Euclidean magnitude of the x, y, z values: for example (0.6, 0.8, 0) gives 1.0,
              // which is not below 1, so isVehicleStop becomes false.
              motion =
                  Math.sqrt(
                      Math.pow(event.values[0], 2)
                          + Math.pow(event.values[1], 2)
                          + Math.pow(event.values[2], 2));
              isVehicleStop = motion < 1;
              LogUtil.e("onSensorChanged", "motion :" + motion);
            }
          }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
      };

  public HorizontalGpsSensor(Context context) {
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
  }

  @Override
  public void startSensor() {
    if (sensorManager == null || hasRegister) {
      return;
    }
    hasRegister = true;
    sensorManager.registerListener(accelListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    LogUtil.w("HorizontalGpsSensor", "startSensor");
  }

  @Override
  public void stopSensor() {
    if (sensorManager == null || !hasRegister) {
      return;
    }
    // isVehicleStop keeps its last value here; only motion is reset.
    motion = -1;
    sensorManager.unregisterListener(accelListener, sensor);
    LogUtil.w("HorizontalGpsSensor", "stopSensor");
    hasRegister = false;
  }

  @Override
  public boolean isVehicleStop() {
    return isVehicleStop;
  }

  @Override
  public double acceleratedSpeed() {
    return motion;
  }
}
