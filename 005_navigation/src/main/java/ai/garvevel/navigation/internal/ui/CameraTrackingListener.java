/*
 * Relays tracking events from the map's location component to the NavigationCamera.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.maps.location.OnCameraTrackingChangedListener;
import ai.garvevel.navigation.ui.camera.NavigationCamera;

public final class CameraTrackingListener implements OnCameraTrackingChangedListener {
  public final NavigationCamera camera;

  public CameraTrackingListener(NavigationCamera camera) {
    this.camera = camera;
  }

  @Override
  public void onCameraTrackingDismissed() {
    // Dismissal always switches the camera to tracking mode 2.
    camera.changeTrackingMode(2);
  }

  @Override
  public void onCameraTrackingChanged(int currentMode) {
    Integer trackingMode = NavigationCamera.toTrackingMode(currentMode);
    // Map modes with no navigation counterpart are ignored.
    if (trackingMode == null) return;
    camera.updateCameraTrackingMode(trackingMode);
  }
}
