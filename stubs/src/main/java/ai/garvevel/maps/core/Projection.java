// Stand-in for the map SDK's projection (outside SDK, a renderer that can't be had here): places
// a coordinate on the map view with a Web Mercator projection of the current camera (512 px
// tiles, bearing applied, tilt ignored).
package ai.garvevel.maps.core;

import ai.garvevel.maps.camera.CameraPosition;
import ai.garvevel.maps.geometry.LatLng;

import android.graphics.PointF;

public class Projection {
    private final GarvevelMap map;

    Projection(GarvevelMap map) {
        this.map = map;
    }

    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = map.getCameraPosition();
        double scale = GarvevelMap.TILE_SIZE * Math.pow(2, camera.zoom);
        LatLng target = camera.target != null ? camera.target : new LatLng(0, 0);
        double dx = (GarvevelMap.mercatorX(latLng.getLongitude()) - GarvevelMap.mercatorX(target.getLongitude())) * scale;
        double dy = (GarvevelMap.mercatorY(latLng.getLatitude()) - GarvevelMap.mercatorY(target.getLatitude())) * scale;
        double bearing = Math.toRadians(camera.bearing);
        double x = dx * Math.cos(bearing) + dy * Math.sin(bearing);
        double y = -dx * Math.sin(bearing) + dy * Math.cos(bearing);
        int[] padding = map.getPadding();
        float centerX = (map.viewWidth() + padding[0] - padding[2]) / 2f;
        float centerY = (map.viewHeight() + padding[1] - padding[3]) / 2f;
        return new PointF((float) (centerX + x), (float) (centerY + y));
    }
}
