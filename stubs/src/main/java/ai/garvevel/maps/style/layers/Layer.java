// Stand-in for the map SDK's style layer (outside SDK, a renderer that can't be had here). A
// layer keeps its id, source, properties, filter and source layer for the code to read back;
// nothing is drawn. Visibility is "visible" until set.
package ai.garvevel.maps.style.layers;

import ai.garvevel.maps.style.expressions.Expression;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Layer {
    private final String id;
    final String sourceId;
    private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();
    volatile Expression filter;
    volatile String sourceLayer = "";

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public synchronized void setProperties(PropertyValue<?>... properties) {
        for (PropertyValue<?> property : properties) {
            this.properties.put(property.name, property);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized PropertyValue<String> getVisibility() {
        PropertyValue<?> visibility = properties.get("visibility");
        return visibility != null ? (PropertyValue<String>) visibility : new PropertyValue<>("visibility", "visible");
    }

    /** The value last set for a style property, or null. */
    public synchronized PropertyValue<?> getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", source=" + sourceId + ", properties=" + properties.values() + "}";
    }
}
