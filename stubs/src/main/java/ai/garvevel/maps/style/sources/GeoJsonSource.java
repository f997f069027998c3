// Stand-in for the map SDK's GeoJSON source (outside SDK, a renderer that can't be had here):
// keeps the features last set, the same instances, for the code to query back.
package ai.garvevel.maps.style.sources;

import ai.garvevel.kits.geojson.Feature;
import ai.garvevel.kits.geojson.FeatureCollection;
import ai.garvevel.maps.style.expressions.Expression;

import java.util.ArrayList;
import java.util.List;

public class GeoJsonSource extends Source {
    private final GeoJsonOptions options;
    private volatile FeatureCollection featureCollection;

    public GeoJsonSource(String id, FeatureCollection features, GeoJsonOptions options) {
        super(id);
        this.featureCollection = features;
        this.options = options;
    }

    public void setGeoJson(FeatureCollection features) {
        this.featureCollection = features;
    }

    public void setGeoJson(Feature feature) {
        this.featureCollection = FeatureCollection.fromFeature(feature);
    }

    /**
     * The features last set, as the same instances. The stand-in evaluates no filter expression,
     * so every feature is returned whatever the filter.
     */
    public List<Feature> querySourceFeatures(Expression filter) {
        FeatureCollection current = featureCollection;
        if (current == null || current.features() == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(current.features());
    }

    @Override
    public String toString() {
        return "GeoJsonSource{id=" + getId() + ", options=" + options + "}";
    }
}
