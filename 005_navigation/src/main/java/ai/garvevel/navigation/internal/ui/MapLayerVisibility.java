/*
 * Finds line and symbol layers in the map's current style by their source-layer name.
 * setLayerVisibility switches every match between "visible" and "none", while isLayerVisible
 * reports on the first match only. With no style loaded, setting does nothing and the query
 * returns false.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.maps.core.GarvevelMap;
import ai.garvevel.maps.style.layers.Layer;
import ai.garvevel.maps.style.layers.LineLayer;
import ai.garvevel.maps.style.layers.PropertyFactory;
import ai.garvevel.maps.style.layers.SymbolLayer;

/**
 * Toggles visibility of map style layers by source-layer name.
 */
public final class MapLayerVisibility {

    public final GarvevelMap map;

    public MapLayerVisibility(GarvevelMap map) {
        this.map = map;
    }

    public final void setLayerVisibility(boolean visible, String sourceLayerName) {
        if (map.getStyle() == null) {
            return;
        }
        for (Layer layer : map.getStyle().getLayers()) {
            // Layers of any other class are skipped, even if they draw from the same source layer.
            if (!(layer instanceof LineLayer) && !(layer instanceof SymbolLayer)) {
                continue;
            }
            String sourceLayer = layer instanceof LineLayer
                    ? ((LineLayer) layer).getSourceLayer()
                    : ((SymbolLayer) layer).getSourceLayer();
            // No early exit: every line and symbol layer on this source layer is changed, not just
            // the first.
            if (sourceLayer.equals(sourceLayerName)) {
                layer.setProperties(PropertyFactory.visibility(visible ? "visible" : "none"));
            }
        }
    }

    public final boolean isLayerVisible(String sourceLayerName) {
        if (map.getStyle() == null) {
            return false;
        }
        for (Layer layer : map.getStyle().getLayers()) {
            if (!(layer instanceof LineLayer) && !(layer instanceof SymbolLayer)) {
                continue;
            }
            String sourceLayer = layer instanceof LineLayer
                    ? ((LineLayer) layer).getSourceLayer()
                    : ((SymbolLayer) layer).getSourceLayer();
            if (sourceLayer.equals(sourceLayerName)) {
                String visibility = layer.getVisibility().value;
                // Returns on the first match, so when matching layers disagree, the first one in
                // style order decides.
                return visibility.equals("visible");
            }
        }
        return false;
    }
}
