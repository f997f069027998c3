// Stand-in for the map SDK's CameraUpdateFactory (outside SDK, not available here).
package ai.garvevel.maps.camera;

import ai.garvevel.maps.core.GarvevelMap;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Moves to the given position; its unset fields keep the map's current values. */
    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(GarvevelMap map) {
                CameraPosition current = map.getCameraPosition();
                return new CameraPosition(
                        position.target != null ? position.target : current.target,
                        position.zoom >= 0 ? position.zoom : current.zoom,
                        position.tilt >= 0 ? position.tilt : current.tilt,
                        position.bearing >= 0 ? position.bearing : current.bearing);
            }

            @Override
            public String toString() {
                return "CameraUpdate " + position;
            }
        };
    }
}
