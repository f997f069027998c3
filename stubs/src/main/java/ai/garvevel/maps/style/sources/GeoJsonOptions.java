// Stand-in for the map SDK's GeoJSON source options (outside SDK, a renderer that can't be had
// here): kept with the source, not used for drawing.
package ai.garvevel.maps.style.sources;

public class GeoJsonOptions {
    private int maxZoom = -1;
    private boolean lineMetrics;

    public GeoJsonOptions withMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
        return this;
    }

    public GeoJsonOptions withLineMetrics(boolean lineMetrics) {
        this.lineMetrics = lineMetrics;
        return this;
    }

    @Override
    public String toString() {
        return "GeoJsonOptions{maxzoom=" + maxZoom + ", lineMetrics=" + lineMetrics + "}";
    }
}
