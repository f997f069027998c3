// Stand-in for the map SDK's map-ready callback (outside SDK, a renderer that can't be had here).
package ai.garvevel.maps.core;

public interface OnMapReadyCallback {
    void onMapReady(GarvevelMap garvevelMap);
}
