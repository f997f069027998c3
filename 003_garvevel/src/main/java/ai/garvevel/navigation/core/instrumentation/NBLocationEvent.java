/*
 * Snapshots an Android Location into fields when constructed and flattens them into a string-keyed
 * map for event reporting. The timestamp records when the event was built, not when the fix was
 * taken.
 */
package ai.garvevel.navigation.core.instrumentation;

import ai.garvevel.kits.core.constants.Constants;

import android.location.Location;
import android.os.Build;

import java.util.Date;
import java.util.HashMap;

@Deprecated
public class NBLocationEvent {

  private final String timestamp;
  private final double lat;
  private final double lng;
  private final double altitude;
  private final double horizontalAccuracy;
  /**
   * Stays 0.0 on devices below Android O, because the constructor reads the vertical, bearing and
   * speed accuracies only there. The same holds for courseAccuracy and speedAccuracy.
   */
  private double verticalAccuracy;
  private double courseAccuracy;
  private final double course;
  private final double speed;
  private double speedAccuracy;

  public NBLocationEvent(Location location) {
    timestamp = Constants.DATE_FORMAT.format(new Date());
    lat = location.getLatitude();
    lng = location.getLongitude();
    altitude = location.getAltitude();
    horizontalAccuracy = location.getAccuracy();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      verticalAccuracy = location.getVerticalAccuracyMeters();
      courseAccuracy = location.getBearingAccuracyDegrees();
      speedAccuracy = location.getSpeedAccuracyMetersPerSecond();
    }
    course = location.getBearing();
    speed = location.getSpeed();
  }

  /**
   * Each call builds a new map holding boxed Doubles plus the formatted timestamp string.
   */
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> hashMap = new HashMap<>();
    hashMap.put("latitude", lat);
    hashMap.put("longitude", lng);
    hashMap.put("altitude", altitude);
    hashMap.put("timestamp", timestamp);
    hashMap.put("horizontalAccuracy", horizontalAccuracy);
    hashMap.put("verticalAccuracy", verticalAccuracy);
    hashMap.put("courseAccuracy", courseAccuracy);
    hashMap.put("course", course);
    hashMap.put("speed", speed);
    hashMap.put("speedAccuracy", speedAccuracy);
    return hashMap;
  }
}
