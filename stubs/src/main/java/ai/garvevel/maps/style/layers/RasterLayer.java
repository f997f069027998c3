// Stand-in for the map SDK's raster layer (outside SDK, a renderer that can't be had here); the
// code only tests for this type.
package ai.garvevel.maps.style.layers;

public class RasterLayer extends Layer {
    public RasterLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
