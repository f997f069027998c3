/*
 * Deprecated lifecycle Observer of locations whose constructor, which takes a NavigationView, and
 * change callback both have empty bodies.
 */
package ai.garvevel.navigation.debug.interceptor;

import ai.garvevel.navigation.ui.NavigationView;

import android.location.Location;

import androidx.lifecycle.Observer;

@Deprecated
public class DebugRawLocationForMarkerObserver implements Observer<Location> {
  public DebugRawLocationForMarkerObserver(NavigationView navigationView) {
  }

  @Override
  public void onChanged(Location rawLocation) {
  }
}
