/*
 * Static helpers that add layers to a map style without duplicating an existing one, plus one that
 * inserts a nearly invisible road name line layer. The add helpers share one pattern: return early
 * when a layer with the same id exists, otherwise place the layer relative to a target id or on
 * top of the stack.
 */
package ai.garvevel.navigation.ui.utils;

import ai.garvevel.maps.core.GarvevelMap;
import ai.garvevel.maps.core.Style;
import ai.garvevel.maps.style.expressions.Expression;
import ai.garvevel.maps.style.layers.Layer;
import ai.garvevel.maps.style.layers.LineLayer;
import ai.garvevel.maps.style.layers.PropertyFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public final class MapUtils {
    private MapUtils() {
    }

    /**
     * Same logic as addLayerIfMissing, but it fetches the style from the map again at each step.
     */
    @Deprecated
    public static void addLayerToMap(@NonNull GarvevelMap map,
                                     @NonNull Layer layer,
                                     @Nullable String targetLayerId) {
        // An existing layer with the same id wins: the new layer is not added and the old one is
        // left as it is.
        if (layer != null && map.getStyle().getLayer(layer.getId()) != null) {
            return;
        }
        if (targetLayerId == null) {
            map.getStyle().addLayer(layer);
        } else {
            map.getStyle().addLayerBelow(layer, targetLayerId);
        }
    }

    /**
     * A null target puts the layer on top of the stack, otherwise below targetLayerId; unlike
     * addLayerAboveIfPresent, this does not check that the target is present.
     */
    public static void addLayerIfMissing(@NonNull Style style,
                                         @NonNull Layer layer,
                                         @Nullable String targetLayerId) {
        if (layer != null && style.getLayer(layer.getId()) != null) {
            return;
        }
        if (targetLayerId == null) {
            style.addLayer(layer);
        } else {
            style.addLayerBelow(layer, targetLayerId);
        }
    }

    /**
     * Falls back to adding on top when the target id is null or names no layer in the style, so a
     * missing target never blocks the add.
     */
    public static void addLayerAboveIfPresent(@NonNull Style style,
                                              @NonNull Layer layer,
                                              @Nullable String targetLayerId) {
        if (layer != null && style.getLayer(layer.getId()) != null) {
            return;
        }
        if (targetLayerId != null && style.getLayer(targetLayerId) != null) {
            style.addLayerAbove(layer, targetLayerId);
        } else {
            style.addLayer(layer);
        }
    }

    /**
     * Chooses source, source layer and text field from the style URI. URIs containing "tt/style"
     * use vectorTiles/roads with {name}; all others use openmaptiles/transportation_name with the
     * latin and nonlatin names joined by a space. The layer id is fixed, and no existence check is
     * made before adding.
     */
    public static void addRoadNameLayer(Style style) {
        LineLayer roadNameLayer;
        // The source and source layer depend on which style is loaded
        if (style.getUri().contains("tt/style")) {
            roadNameLayer = new LineLayer("nbRoadNameLayer", "vectorTiles");
            roadNameLayer.setSourceLayer("roads");
            roadNameLayer.setProperties(PropertyFactory.textField("{name}"));
        } else {
            roadNameLayer = new LineLayer("nbRoadNameLayer", "openmaptiles");
            roadNameLayer.setSourceLayer("transportation_name");
            roadNameLayer.setProperties(PropertyFactory.textField("{name:latin} {name:nonlatin}"));
        }
        configureRoadNameLayer(style, roadNameLayer);
    }

    /**
     * Width follows an exponential zoom curve with base 1.5 through 0.5 at zoom 10, 2 at 14, 14 at
     * 16 and 29 at 19, while opacity 1e-14 keeps the line effectively invisible.
     */
    private static void configureRoadNameLayer(Style style, LineLayer roadNameLayer) {
        // Nearly transparent line, placed just above the bottom-most layer
        roadNameLayer.setProperties(
                PropertyFactory.lineWidth(Expression.interpolate(Expression.exponential(1.5f), Expression.zoom(),
                        Expression.stop(10f, 0.5f), Expression.stop(14f, 2f),
                        Expression.stop(16f, 14f), Expression.stop(19f, 29f))),
                PropertyFactory.lineOpacity(1e-14f)
        );
        List<Layer> layerList = style.getLayers();
        // get(0) is the bottom-most layer, so the style must already hold at least one layer or
        // this throws IndexOutOfBoundsException.
        style.addLayerAbove(roadNameLayer, layerList.get(0).getId());
    }
}
