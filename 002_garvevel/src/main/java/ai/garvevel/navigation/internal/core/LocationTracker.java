/*
 * Receives fixes from a location engine, filters them by accuracy, and fans each accepted one out
 * to the navigation message handler, the event dispatcher and the dead-reckoning controller. The
 * constructor registers for updates at once through a weakly held callback, so handleLocation can
 * run before the constructor finishes.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.maps.location.engine.LocationEngine;
import ai.garvevel.maps.location.engine.LocationEngineRequest;
import ai.garvevel.navigation.core.location.fusion.SensorFusionEngine;
import ai.garvevel.navigation.core.navigation.NavigationEventDispatcher;
import ai.garvevel.navigation.core.navigation.NavigationService;

import android.location.Location;

import java.lang.ref.WeakReference;

public final class LocationTracker {
  public final NavigationMessenger messenger;
  public final NavigationController deadReckoning;
  public final WeakReference<NavigationEventDispatcher> dispatcherRef;
  public final WeakLocationCallback callback;
  public LocationEngine engine;
  public LocationEngineRequest engineRequest;

  public LocationTracker(
    NavigationService service,
    NavigationMessenger messenger,
    NavigationEventDispatcher eventDispatcher,
    LocationEngine locationEngine,
    LocationEngineRequest engineRequest,
    SensorFusionEngine deadReckoningEngine
  ) {
    this.callback = new WeakLocationCallback(this);
    this.messenger = messenger;
    this.dispatcherRef = new WeakReference<>(eventDispatcher);
    engine = locationEngine;
    this.engineRequest = engineRequest;
    engine.requestLocationUpdates(engineRequest, callback, null);
    // Built after the engine request, which is why handleLocation checks it for null before use.
    deadReckoning = new NavigationController(service, messenger.options, this, deadReckoningEngine);
  }

  public void handleLocation(Location location) {
    if (null == location) {
      return;
    }
    // Fixes without accuracy, or with accuracy of 40 meters or worse (NaN included), are dropped
    // entirely.
    if (!location.hasAccuracy() || !(location.getAccuracy() < 40.0F)) {
      return;
    }
    // Message code 500 carries the fix and the navigation instance to the messenger's handler.
    messenger.handler.obtainMessage(500,
        new NavigationLocationUpdate(location, messenger.navigation)).sendToTarget();
    NavigationEventDispatcher dispatcher = dispatcherRef.get();
    if (null != dispatcher) {
      dispatcher.onLocationUpdate(location);
    }

    // Locations produced by dead reckoning itself are not fed back.
    NavigationController dr = deadReckoning;
    // Each real fix cancels pending work and reschedules the fusion task 2.5 seconds out, so that
    // task fires only if no further fix arrives within the delay. The task is posted last, after
    // the navigator's handlers have been cleared below.
    if (dr != null && dr.active &&
            !"ai.garvevel.navigation.core.location.reckoning.GarveVelDeadReckoningRouteConverter".equals(location.getProvider())) {
      NavigationSensorHub controller = dr.sensorHub;
      controller.lastLocation = location;
      controller.handler.removeCallbacksAndMessages(null);
      controller.gpsMonitor.stop();
      // The fusion engine is started when enabled or requested and not already running.
      if(controller.fusionEngine != null){
        if(controller.fusionEngine.isEnabled() || controller.fusionEngine.isRequested()){
          if(!controller.fusionEngine.isRunning()){
            controller.fusionEngine.start();
          }
        }
      }
      if (location.hasAccuracy() && location.getAccuracy() < 40.0F) {
        // Clears the navigator's pending messages and its sensor hub, and stops its location
        // source.
        NavigationController navigator = controller.navigator;
        navigator.handler.removeCallbacksAndMessages(null);
        NavigationSensorHub hub = navigator.sensorHub;
        hub.handler.removeCallbacksAndMessages(null);
        hub.gpsMonitor.stop();
        LocationSource source = navigator.locationSource;
        if (source != null) {
          source.stop();
        }
      }
      controller.handler.postDelayed(controller.fusionTask, 2500L);
    }
  }
}
