/*
 * Switches navigation to simulated positions along the route when live GPS goes quiet. Connecting
 * starts a 10-second timer on the main looper, and each live fix or request update cancels and
 * re-arms it. If the timer fires, a ReplayRouteLocationEngine replays the current route from the
 * last known point, feeding each fix to the route processor thread and the event dispatcher, and
 * the activity recognition service is started. A later live fix stops replay and the service,
 * while detected activities adjust the replay through updateSpeedAndConverter.
 */
package ai.garvevel.navigation.core.location.deadreckoning;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.location.engine.LocationEngineCallback;
import ai.garvevel.maps.location.engine.LocationEngineResult;
import ai.garvevel.navigation.core.location.replay.ReplayRouteLocationEngine;
import ai.garvevel.navigation.core.navigation.NavigationEventDispatcher;
import ai.garvevel.navigation.core.navigation.RouteProcessorBackgroundThread;
import ai.garvevel.navigation.core.utils.LogUtil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.location.DetectedActivity;

import java.lang.ref.WeakReference;

public class GPSOfflineRouter {

  private static final long LOCATION_TIMEOUT = 10 * 1000L;
  private final Handler timeOutHandler = new Handler(Looper.getMainLooper());
  private final RouteProcessorBackgroundThread thread;
  private final NavigationEventDispatcher dispatcher;
  private final WeakReference<Context> contextWeakReference;
  private ReplayRouteLocationEngine replayLocationEngine;
  private DirectionsRoute route;
  /**
   * Updated from both live and replayed fixes, so a new replay starts from the latest known point.
   */
  private Point lastKnownLocation;

  private final Runnable timeOutCallback =
      new Runnable() {
        @Override
        public void run() {
          LogUtil.e("GPSOfflineRouter", "triggering timeout");
          startDeadReckoning();
        }
      };
  /**
   * Keeps startDeadReckoning from building a second engine; only stopDeadReckoning clears it.
   */
  boolean isDeadReckoningStarted = false;

  private void startTimeOutMonitoring() {
    timeOutHandler.postDelayed(timeOutCallback, LOCATION_TIMEOUT);
  }

  @SuppressLint("MissingPermission")
  private void startDeadReckoning() {
    if (!isDeadReckoningStarted) {
      isDeadReckoningStarted = true;
      // A new engine is built on every start and given the route held at that moment, so an
      // updateRoute call made before the timeout still takes effect.
      replayLocationEngine = new ReplayRouteLocationEngine(contextWeakReference.get());
      replayLocationEngine.assign(route);
      if (lastKnownLocation != null) {
        replayLocationEngine.assignLastLocation(lastKnownLocation);
      }
      replayLocationEngine.requestLocationUpdates(null, replayCallback, null);
      Context context = contextWeakReference.get();
      if (context != null) {
        NBActivityRecognitionService.startActivityService(context);
      }
      LogUtil.e("GPSOfflineRouter", "startDeadReckoning");
    } else {
      LogUtil.e("GPSOfflineRouter", "service has stopped");
    }
  }

  /**
   * Callers invoke this only while replay is running, so replayLocationEngine is already set here.
   */
  private void stopDeadReckoning() {
    replayLocationEngine.removeLocationUpdates(replayCallback);
    if (isDeadReckoningStarted) {
      isDeadReckoningStarted = false;
      Context context = contextWeakReference.get();
      if (context != null) {
        NBActivityRecognitionService.stopActivityService(context);
      }
    }
  }

  private boolean resetTimeOutMonitor() {
    LogUtil.e("GPSOfflineRouter", "resetTimeOutMonitor");
    timeOutHandler.removeCallbacks(timeOutCallback);
    // The return value tells onLiveLocation callers whether replay had been running when this live
    // fix arrived.
    boolean isTimeOutTriggered = isDeadReckoningStarted;
    if (isTimeOutTriggered) {
      replayLocationEngine.removeLocationUpdates(replayCallback);
      stopDeadReckoning();
    }
    // The timer is re-armed whether or not replay was stopped, so another 10 seconds without live
    // fixes restarts it.
    timeOutHandler.postDelayed(timeOutCallback, LOCATION_TIMEOUT);
    return isTimeOutTriggered;
  }

  public GPSOfflineRouter(
      DirectionsRoute directionsRoute,
      RouteProcessorBackgroundThread thread,
      NavigationEventDispatcher dispatcher,
      Context context) {
    this.route = directionsRoute;
    this.thread = thread;
    this.dispatcher = dispatcher;
    this.contextWeakReference = new WeakReference<>(context);
  }

  public void updateRoute(DirectionsRoute newRoute) {
    this.route = newRoute;
    // Null until the first timeout; after that, the existing engine switches to the new route at
    // once.
    if (replayLocationEngine != null) {
      replayLocationEngine.assign(newRoute);
    }
  }

  public boolean onLiveLocation(Location liveLocation) {
    lastKnownLocation =
        Point.fromLngLat(liveLocation.getLongitude(), liveLocation.getLatitude());
    return resetTimeOutMonitor();
  }

  public void onLocationEngineConnected() {
    startTimeOutMonitoring();
  }

  public void onLocationEngineDisconnected() {
    stopTimeOutMonitoring();
  }

  public void onLocationEngineRequestUpdated() {
    resetTimeOutMonitor();
  }

  private final LocationEngineCallback<LocationEngineResult> replayCallback =
      new LocationEngineCallback<LocationEngineResult>() {
        @Override
        public void onSuccess(LocationEngineResult result) {
          Location replayLocation = result.getLastLocation();
          // Results without a location are ignored, and lastKnownLocation keeps its value.
          if (replayLocation != null) {
            lastKnownLocation =
                Point.fromLngLat(
                    replayLocation.getLongitude(),
                    replayLocation.getLatitude());
            thread.queueUpdate(replayLocation);
            dispatcher.onLocationUpdate(replayLocation);
          }
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
          // Not needed
        }
      };

  public void onActivityDetected(DetectedActivity activity) {
    // Ignored unless replay is running and confidence exceeds 40. For example, IN_VEHICLE at 60
    // passes 45, STILL passes 1, and a type not listed keeps 25.
    if (isDeadReckoningStarted && activity.getConfidence() > 40) {
      int factor = 25;
      switch (activity.getType()) {
        case DetectedActivity.IN_VEHICLE:
          factor = 45;
          break;
        case DetectedActivity.RUNNING:
          factor = 10;
          break;
        case DetectedActivity.ON_BICYCLE:
          factor = 25;
          break;
        case DetectedActivity.UNKNOWN:
          factor = 5;
          break;
        case DetectedActivity.TILTING:
        case DetectedActivity.WALKING:
        case DetectedActivity.ON_FOOT:
          factor = 10;
          break;
        case DetectedActivity.STILL:
          factor = 1;
          break;
      }
      replayLocationEngine.updateSpeedAndConverter(factor);
    }
  }

  /**
   * Public stop for disconnection: it ends replay and the activity service if they are running,
   * then cancels any pending timeout so it cannot fire later.
   */
  public void stopTimeOutMonitoring() {
    if (isDeadReckoningStarted) {
      stopDeadReckoning();
    }
    timeOutHandler.removeCallbacks(timeOutCallback);
  }
}
