/*
 * Applies navigation camera updates to the map with the given duration and callback, but only
 * while the location component's camera mode is 8.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.maps.core.GarvevelMap;
import ai.garvevel.navigation.ui.camera.CameraUpdateMode;
import ai.garvevel.navigation.ui.camera.NavigationCameraUpdate;

public final class NavigationCameraController {
   public final GarvevelMap map;

   public final void applyCameraUpdate(NavigationCameraUpdate cameraUpdate, int duration, GarvevelMap.CancelableCallback callback) {
         if (cameraUpdate.mode == CameraUpdateMode.OVERRIDE) {
            // An OVERRIDE update first forces mode 8, so it always animates.
            map.getLocationComponent().setCameraMode(8);
            map.animateCamera(cameraUpdate.cameraUpdate,duration,callback);
            return;
         } else if(map.getLocationComponent().getCameraMode() != 8){
            return;
         }
         map.animateCamera(cameraUpdate.cameraUpdate,duration,callback);

   }

   public NavigationCameraController(GarvevelMap map) {
                super();
      this.map = map;
   }
}
