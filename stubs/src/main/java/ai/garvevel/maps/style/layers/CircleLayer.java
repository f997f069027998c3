// Stand-in for the map SDK's circle layer (outside SDK, a renderer that can't be had here):
// keeps its properties; nothing is drawn.
package ai.garvevel.maps.style.layers;

public class CircleLayer extends Layer {
    public CircleLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
