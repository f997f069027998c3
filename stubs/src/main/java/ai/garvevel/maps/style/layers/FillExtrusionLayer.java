// Stand-in for the map SDK's fill-extrusion layer (outside SDK, a renderer that can't be had
// here); the code only tests for this type.
package ai.garvevel.maps.style.layers;

public class FillExtrusionLayer extends Layer {
    public FillExtrusionLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
