// Stand-in for the map SDK's camera tracking listener (outside SDK, a renderer that can't be had
// here).
package ai.garvevel.maps.location;

public interface OnCameraTrackingChangedListener {
    void onCameraTrackingDismissed();

    void onCameraTrackingChanged(int currentMode);
}
