/*
 * Bridges replay events to a location-engine callback. Each replayed fix becomes the engine's last
 * location, is dropped from the front of its pending queue and is then delivered as a
 * LocationEngineResult.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.maps.location.engine.LocationEngineCallback;
import ai.garvevel.maps.location.engine.LocationEngineResult;
import ai.garvevel.navigation.core.location.replay.ReplayLocationListener;
import ai.garvevel.navigation.core.location.replay.ReplayRouteLocationEngine;

import android.location.Location;

public final class ReplayLocationForwarder implements ReplayLocationListener {
  public final ReplayRouteLocationEngine engine;
  public final LocationEngineCallback<LocationEngineResult> callback;

  public ReplayLocationForwarder(
      ReplayRouteLocationEngine engine,
      LocationEngineCallback<LocationEngineResult> callback) {
    this.engine = engine;
    this.callback = callback;
  }

  @Override
  public final void onLocationReplay(Location location) {
    engine.lastLocation = location;
    // Skips the removal on an empty queue; removing index 0 assumes fixes arrive in the order they
    // were queued.
    if (!engine.pendingLocations.isEmpty()) {
      engine.pendingLocations.remove(0);
    }
    callback.onSuccess(LocationEngineResult.create(location));
  }
}
