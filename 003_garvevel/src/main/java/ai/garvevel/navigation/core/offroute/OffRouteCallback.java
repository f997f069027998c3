/*
 * Hooks a detector calls to nudge or set the route index and to ask whether a road lies near a raw
 * fix.
 */
package ai.garvevel.navigation.core.offroute;

import android.location.Location;

public interface OffRouteCallback {
  void onShouldIncreaseIndex();
  void onShouldDecreaseIndex();
  void onShouldCalibratingIndex(int index);
  boolean isRoadExistNearby(Location rawLocation);
}
