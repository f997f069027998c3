/*
 * Wraps an optional Android Location; getLocation returns it, or, when it is null, a fresh
 * Location at latitude 0, longitude 0, and never null.
 */
package ai.garvevel.navigation.core.location;

import android.location.Location;

public class MetricsLocation {

  private final Location location;

  public MetricsLocation(Location location) {
    this.location = location;
  }

  public Location getLocation() {
    if (location != null) {
      return location;
    }
    Location location = new Location("MetricsLocation");
    location.setLatitude(0d);
    location.setLongitude(0d);
    return location;
  }
}
