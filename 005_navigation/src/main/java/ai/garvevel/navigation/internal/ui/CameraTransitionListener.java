/*
 * Handles the end of a location-camera transition: if the camera marked a transition and holds
 * route information, it animates zoom and tilt to the engine's values, then tells the camera's
 * transition listeners which mode finished or was cancelled. It shares transitioning,
 * routeInformation and instantUpdate with the progress listener, which skips its own zoom and tilt
 * while transitioning is set.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.maps.location.OnLocationCameraTransitionListener;
import ai.garvevel.navigation.core.navigation.camera.Camera;
import ai.garvevel.navigation.core.navigation.camera.RouteInformation;
import ai.garvevel.navigation.core.utils.MathUtils;
import ai.garvevel.navigation.ui.camera.NavigationCamera;
import ai.garvevel.navigation.ui.camera.OnTrackingModeTransitionListener;

public final class CameraTransitionListener implements OnLocationCameraTransitionListener {
  public final NavigationCamera camera;

  public CameraTransitionListener(NavigationCamera camera) {
    this.camera = camera;
  }

  @Override
  public void onLocationCameraTransitionFinished(int currentMode) {
    // A null routeInformation, for example before any progress update has stored one, skips the
    // zoom and tilt step.
    if (camera.transitioning && camera.routeInformation != null) {
      final RouteInformation routeInformation = camera.routeInformation;
      final Camera cameraEngine = camera.navigation.getCameraEngine();

      final float cameraTilt = (float) cameraEngine.tilt(routeInformation);
      final double cameraZoom = cameraEngine.zoom(routeInformation);


      // Same timing as progress updates: 500 ms per unit of change, zoom clamped to 300–1500 ms,
      // tilt to 750–1500 ms, or 0 when instantUpdate is set.
      long zoomAnimationDuration = camera.instantUpdate ? 0L :
              (long) MathUtils.clamp(500 * Math.abs(camera.map.getCameraPosition().zoom - cameraZoom), 300d, 1500d);
      long tiltAnimationDuration = camera.instantUpdate ? 0L :
              (long) MathUtils.clamp(500 * Math.abs(camera.map.getCameraPosition().tilt - cameraTilt), 750d, 1500d);
      // Only the zoom call carries a CameraAnimationCallback; the tilt call has none.
      camera.locationComponent.zoomWhileTracking(
              cameraZoom,
              zoomAnimationDuration,
              new CameraAnimationCallback(camera));
      camera.locationComponent.tiltWhileTracking(cameraTilt, tiltAnimationDuration);
      camera.instantUpdate = false;
    }

    // Listeners hear of the finish even when the zoom and tilt step was skipped, but not when the
    // map mode has no navigation counterpart.
    Integer finishedTrackingMode = NavigationCamera.toTrackingMode(currentMode);
    if (finishedTrackingMode == null) {
      return;
    }
    for (OnTrackingModeTransitionListener listener : camera.trackingModeTransitionListeners) {
      listener.onTransitionFinished(finishedTrackingMode);
    }
  }

  @Override
  public void onLocationCameraTransitionCanceled(int currentMode) {
    Integer canceledTrackingMode = NavigationCamera.toTrackingMode(currentMode);

    if (canceledTrackingMode != null) {
      for (OnTrackingModeTransitionListener listener : camera.trackingModeTransitionListeners) {
        listener.onTransitionCancelled(canceledTrackingMode);
      }
    }
    // Cleared even when the mode could not be mapped, so later progress updates are no longer held
    // back by it.
    camera.transitioning = false;
  }
}
