/*
 * Adds a nearly invisible line layer to a map style so that road geometries carry name text; the
 * tile source and the name field depend on the style URI.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.maps.core.Style;
import ai.garvevel.maps.style.expressions.Expression;
import ai.garvevel.maps.style.layers.Layer;
import ai.garvevel.maps.style.layers.LineLayer;
import ai.garvevel.maps.style.layers.PropertyFactory;
import ai.garvevel.maps.style.layers.PropertyValue;

import java.util.List;

public abstract class RoadNameLayers {

    public static void addRoadNameLayer(Style style) {
        LineLayer nbRoadNameLayer;
        // A URI containing "tt/style" reads the roads layer of vectorTiles with a single name; any
        // other style reads openmaptiles transportation_name and joins the Latin and non-Latin
        // names with a space.
        if(style.getUri().contains("tt/style")){
            nbRoadNameLayer = new LineLayer("nbRoadNameLayer","vectorTiles");
            nbRoadNameLayer.setSourceLayer("roads");
            nbRoadNameLayer.setProperties(new PropertyValue[]{
                PropertyFactory.textField("{name}")
            });
        }else {
            nbRoadNameLayer = new LineLayer("nbRoadNameLayer","openmaptiles");
            nbRoadNameLayer.setSourceLayer("transportation_name");
            nbRoadNameLayer.setProperties(new PropertyValue[]{
                    PropertyFactory.textField("{name:latin} {name:nonlatin}")
            });
        }
        // Practically invisible line layer that carries the road names
        nbRoadNameLayer.setProperties(new PropertyValue[]{PropertyFactory.lineWidth(
                Expression.interpolate(Expression.exponential(1.5f), Expression.zoom(),
                        Expression.stop(10f, Float.valueOf(0.5f)), Expression.stop(14f, Float.valueOf(2f)), Expression.stop(16f, Float.valueOf(14f)),
                        Expression.stop(19f, Float.valueOf(29f))
                ))
        ,PropertyFactory.lineOpacity(Float.valueOf(1.0E-14f))});
        // Line width grows exponentially with zoom, e.g. 0.5 at zoom 10 and 2 at zoom 14, while
        // opacity 1e-14 keeps the line unseen; the layer goes above entry 0 of the style's layer
        // list, so an empty list makes get(0) throw.
        List<Layer> layers = style.getLayers();
        String id = layers.get(0).getId();
        style.addLayerAbove(nbRoadNameLayer, id);
    }
}
