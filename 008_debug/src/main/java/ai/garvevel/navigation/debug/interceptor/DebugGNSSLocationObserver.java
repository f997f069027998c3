/*
 * Receives location updates through the replay observer base and ignores each one.
 */
package ai.garvevel.navigation.debug.interceptor;

import android.location.Location;

@Deprecated
public class DebugGNSSLocationObserver extends BaseReplayObserver<Location> {
  @Override
  public void onChanged(Location locationUpdate) {
  }
}
