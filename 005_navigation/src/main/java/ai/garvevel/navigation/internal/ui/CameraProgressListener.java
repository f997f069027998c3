/*
 * On each progress update, stores the progress and location on the NavigationCamera and, while
 * tracking is on and no mode transition is running, animates zoom and tilt to the values the
 * camera engine computes. routeInformation is refreshed even during a transition, so the
 * transition listener can use the latest one when the transition finishes.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.core.navigation.camera.Camera;
import ai.garvevel.navigation.core.navigation.camera.RouteInformation;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.ProgressChangeListener;
import ai.garvevel.navigation.core.utils.MathUtils;
import ai.garvevel.navigation.ui.camera.NavigationCamera;

import android.location.Location;

public final class CameraProgressListener implements ProgressChangeListener {
  public final NavigationCamera camera;

  public CameraProgressListener(NavigationCamera camera) {
    this.camera = camera;
  }

  @Override
  public void onProgressChange(Location location, NavProgress progress) {
    camera.navProgress = progress;
    camera.onLocationUpdate(location);

    if (camera.isTrackingEnabled()) {
      camera.routeInformation = RouteInformation.create(null, location, progress);
      if (!camera.transitioning) {
        final RouteInformation routeInformation = camera.routeInformation;
        final Camera cameraEngine = camera.navigation.getCameraEngine();

        final float cameraTilt = (float) cameraEngine.tilt(routeInformation);
        final double cameraZoom = cameraEngine.zoom(routeInformation);

        // Duration is 500 ms per unit of change, clamped: zoom going from 15 to 16.5 gives 750 ms,
        // while a 45-degree tilt change gives 22500, clamped to 1500.
        long zoomAnimationDuration = camera.instantUpdate ? 0L :
                (long) MathUtils.clamp(500 * Math.abs(camera.map.getCameraPosition().zoom - cameraZoom), 300d, 1500d);
        long tiltAnimationDuration = camera.instantUpdate ? 0L :
                (long) MathUtils.clamp(500 * Math.abs(camera.map.getCameraPosition().tilt - cameraTilt), 750d, 1500d);
        camera.locationComponent.zoomWhileTracking(cameraZoom, zoomAnimationDuration);
        camera.locationComponent.tiltWhileTracking(cameraTilt, tiltAnimationDuration);
        // instantUpdate makes only the next applied update skip animation.
        camera.instantUpdate = false;
      }
    }
  }
}
