// Stand-in for the map SDK's camera transition listener (outside SDK, a renderer that can't be
// had here).
package ai.garvevel.maps.location;

public interface OnLocationCameraTransitionListener {
    void onLocationCameraTransitionFinished(int cameraMode);

    void onLocationCameraTransitionCanceled(int cameraMode);
}
