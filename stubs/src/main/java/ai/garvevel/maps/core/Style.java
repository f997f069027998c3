// Stand-in for the map SDK's map style (outside SDK, a renderer that can't be had here). It keeps
// layers in draw order (index 0 at the bottom), sources and images, so the code can stack layers
// and read them back; nothing is drawn. A loaded style starts with one background layer.
package ai.garvevel.maps.core;

import ai.garvevel.maps.style.layers.BackgroundLayer;
import ai.garvevel.maps.style.layers.Layer;
import ai.garvevel.maps.style.sources.Source;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Style {
    /** The style every stand-in map loads. */
    public static final String DEFAULT_STYLE_URI = "stand-in://styles/default";
    public static final String BACKGROUND_LAYER_ID = "background";

    private final String uri;
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    private volatile boolean fullyLoaded;

    Style(String uri) {
        this.uri = uri;
        layers.add(new BackgroundLayer(BACKGROUND_LAYER_ID));
    }

    void setFullyLoaded() {
        fullyLoaded = true;
    }

    public String getUri() {
        return uri;
    }

    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    // --- layers

    /** A snapshot of the layers in draw order, bottom first. */
    public synchronized List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    public synchronized Layer getLayer(String id) {
        int index = indexOfLayer(id);
        return index < 0 ? null : layers.get(index);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Layer> T getLayerAs(String id) {
        return (T) getLayer(id);
    }

    /** Adds the layer on top. A layer with the same id is replaced. */
    public synchronized void addLayer(Layer layer) {
        removeLayer(layer.getId());
        layers.add(layer);
    }

    /** Adds the layer right below another; on top when that layer is absent. */
    public synchronized void addLayerBelow(Layer layer, String below) {
        removeLayer(layer.getId());
        int index = indexOfLayer(below);
        layers.add(index < 0 ? layers.size() : index, layer);
    }

    /** Adds the layer right above another; on top when that layer is absent. */
    public synchronized void addLayerAbove(Layer layer, String above) {
        removeLayer(layer.getId());
        int index = indexOfLayer(above);
        layers.add(index < 0 ? layers.size() : index + 1, layer);
    }

    public synchronized boolean removeLayer(String id) {
        int index = indexOfLayer(id);
        if (index < 0) {
            return false;
        }
        layers.remove(index);
        return true;
    }

    public synchronized boolean removeLayer(Layer layer) {
        return layers.remove(layer);
    }

    private int indexOfLayer(String id) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    // --- sources

    /** Adds the source; a source with the same id is replaced. */
    public synchronized void addSource(Source source) {
        sources.put(source.getId(), source);
    }

    public synchronized Source getSource(String id) {
        return sources.get(id);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Source> T getSourceAs(String id) {
        return (T) sources.get(id);
    }

    public synchronized boolean removeSource(String id) {
        return sources.remove(id) != null;
    }

    // --- images

    public synchronized void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    /** The stand-in has nothing to decode, so the image is available at once. */
    public void addImageAsync(String name, Bitmap image) {
        addImage(name, image);
    }

    public synchronized Bitmap getImage(String id) {
        return images.get(id);
    }

    public synchronized void removeImage(String name) {
        images.remove(name);
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
