// Stand-in for the map maker's geometry library (not available here), written from its callers.
package ai.garvevel.kits.geojson;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class FeatureCollection {
    private final List<Feature> features;

    private FeatureCollection(List<Feature> features) {
        this.features = features;
    }

    public static FeatureCollection fromFeatures(Feature[] features) {
        return new FeatureCollection(new ArrayList<>(Arrays.asList(features)));
    }

    public static FeatureCollection fromFeatures(List<Feature> features) {
        return new FeatureCollection(features);
    }

    public static FeatureCollection fromFeature(Feature feature) {
        return new FeatureCollection(new ArrayList<>(Collections.singletonList(feature)));
    }

    public List<Feature> features() {
        return features;
    }

    /**
     * Only type and features are written; the real library's collection can also carry a bbox,
     * which has no field here.
     */
    public String toJson() {
        JsonArray array = new JsonArray();
        for (Feature feature : features) {
            array.add(feature.toJsonObject());
        }
        JsonObject object = new JsonObject();
        object.addProperty("type", "FeatureCollection");
        object.add("features", array);
        return object.toString();
    }

    @Override
    public String toString() {
        return toJson();
    }
}
