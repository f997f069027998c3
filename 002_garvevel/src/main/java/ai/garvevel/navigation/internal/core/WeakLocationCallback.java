/*
 * Forwards location engine results to a LocationTracker held only weakly, so the engine's
 * registration does not keep the tracker alive; once it is collected, results are ignored.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.maps.location.engine.LocationEngineCallback;
import ai.garvevel.maps.location.engine.LocationEngineResult;

import android.location.Location;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public final class WeakLocationCallback implements LocationEngineCallback<LocationEngineResult> {
  public final WeakReference<LocationTracker> ownerRef;

  public WeakLocationCallback(LocationTracker owner) {
    ownerRef = new WeakReference<>(owner);
  }

  @Override
  public void onSuccess(LocationEngineResult result) {
    LocationTracker owner = ownerRef.get();
    if (owner == null) {
      return;
    }
    // Results without a last location are dropped.
    Location location = result.getLastLocation();
    if (location == null) {
      return;
    }
    owner.handleLocation(location);
  }

  @Override
  public void onFailure(Exception e) {
    // Failures are only logged; the tracker is not told.
    Timber.e(e);
  }
}
