// Stand-in for the map SDK's line layer (outside SDK, a renderer that can't be had here): keeps
// its properties, filter and source layer; nothing is drawn.
package ai.garvevel.maps.style.layers;

import ai.garvevel.maps.style.expressions.Expression;

public class LineLayer extends Layer {
    public LineLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public LineLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }

    public void setFilter(Expression filter) {
        this.filter = filter;
    }

    /** The filter last set, or null. */
    public Expression getFilter() {
        return filter;
    }

    public void setSourceLayer(String sourceLayer) {
        this.sourceLayer = sourceLayer;
    }

    /** The source layer last set, "" until then. */
    public String getSourceLayer() {
        return sourceLayer;
    }
}
