// Stand-in for the map SDK's CameraUpdate (outside SDK, not available here): works out the
// camera position an update leads to from the map's current one.
package ai.garvevel.maps.camera;

import ai.garvevel.maps.core.GarvevelMap;

public interface CameraUpdate {
    CameraPosition getCameraPosition(GarvevelMap map);
}
