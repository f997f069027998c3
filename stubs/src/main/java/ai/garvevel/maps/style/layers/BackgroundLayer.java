// Stand-in for the map SDK's background layer (outside SDK, a renderer that can't be had here):
// the base layer every loaded stand-in style starts with.
package ai.garvevel.maps.style.layers;

public class BackgroundLayer extends Layer {
    public BackgroundLayer(String layerId) {
        super(layerId, null);
    }
}
