/*
 * Draws each GNSS location received from the shared NavigationViewModel as a small red circle on
 * the map, keeping every point received so far. The constructor registers an empty GeoJSON source,
 * builds a circle layer bound to it, and subscribes to the view model's GNSS location live data.
 * Each new location becomes a point feature appended to the stored collection, which is then
 * pushed to the source. The layer reaches the map only through addLayerToList, and onDestroy must
 * be called to drop the observer.
 */
package ai.garvevel.navigation.ui.gnss;

import ai.garvevel.kits.geojson.Feature;
import ai.garvevel.kits.geojson.FeatureCollection;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.core.Style;
import ai.garvevel.maps.style.expressions.Expression;
import ai.garvevel.maps.style.layers.CircleLayer;
import ai.garvevel.maps.style.layers.Layer;
import ai.garvevel.maps.style.layers.PropertyFactory;
import ai.garvevel.maps.style.layers.PropertyValue;
import ai.garvevel.maps.style.sources.GeoJsonOptions;
import ai.garvevel.maps.style.sources.GeoJsonSource;
import ai.garvevel.navigation.ui.NavigationViewModel;
import ai.garvevel.navigation.ui.utils.MapUtils;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Class responsible for creating and managing the data used to draw the GNSS
 * location circles on the map. This class adds the GeoJSON source to the style,
 * creates the circle layer, and appends a point to the source each time a new
 * GNSS location arrives.
 */


public class GNSSLocationRouteLine {

    static final String SOURCE_ID = "nbmap-navigation-gnss-source";
    static final String LAYER_ID = "nbmap-navigation-gnss-layer";

    private GeoJsonSource gnssSource;
    private Layer gnssLayer;
    private FeatureCollection features;
    private NavigationViewModel navigationViewModel;

    /**
     * Registered with observeForever, so it is not tied to any lifecycle and keeps receiving
     * locations until onDestroy removes it.
     */
    private final Observer<Location> locationObserver = new Observer<Location>() {
        @Override
        public void onChanged(Location location) {
            addLocationPoint(location);
        }
    };

    /**
     * The source is created before the view model is observed, because observeForever can deliver
     * the current value at once and addLocationPoint then pushes it straight to the source.
     */
    public GNSSLocationRouteLine(Context context, Style style) {
        addSource(style);
        addLayer(style);
        initViewModel(context);
    }


    /**
     * Works only when the context is a FragmentActivity; otherwise the cast exception is
     * swallowed, navigationViewModel stays null, no points arrive, and onDestroy has nothing to
     * unregister.
     */
    private void initViewModel(Context context){
        try {
            navigationViewModel = new ViewModelProvider((FragmentActivity) context, ViewModelProvider.AndroidViewModelFactory.getInstance(((FragmentActivity) context).getApplication())).get(NavigationViewModel.class);
            navigationViewModel.gnssLocationMutableLiveData.observeForever(locationObserver);
        }catch (ClassCastException ignored){

        }
    }

    private void addSource(Style style) {
        if (style == null) {
            return;
        }
        GeoJsonOptions geoJsonOptions = new GeoJsonOptions().withMaxZoom(16);
        FeatureCollection emptyFeatureCollection = FeatureCollection.fromFeatures(new ArrayList<>());
        gnssSource = new GeoJsonSource(SOURCE_ID, emptyFeatureCollection, geoJsonOptions);
        style.addSource(gnssSource);
    }

    private void addLayer(Style style) {
        if (style == null) {
            return;
        }
        gnssLayer = createCircleLayer(style);
    }

    /**
     * Keeps the collection as the base for the next append even when there is no source, for
     * example when the style was null.
     */
    private void updateSource(FeatureCollection featureCollection) {
        features = featureCollection;
        if (gnssSource != null) {
            gnssSource.setGeoJson(featureCollection);
        }
    }

    public void addLayerToList(Style style, List<Layer> currentLayerList, String belowLayer) {
        MapUtils.addLayerIfMissing(style, gnssLayer, belowLayer);
        currentLayerList.add(gnssLayer);
    }

    /**
     * Any existing layer with the same id is removed first so a new one can be built; the returned
     * layer is not added to the style here, which is left to addLayerToList.
     */
    CircleLayer createCircleLayer(Style style) {
        CircleLayer circleLayer = (CircleLayer) style.getLayerAs(LAYER_ID);
        if (circleLayer != null) {
            style.removeLayer(circleLayer);
        }
        circleLayer = new CircleLayer(LAYER_ID, SOURCE_ID);
        circleLayer.setProperties(
                PropertyFactory.circleColor(Expression.color(Color.RED)),
                PropertyFactory.circleRadius(3f)
        );
        return circleLayer;
    }

    public void onDestroy() {
        if (navigationViewModel != null)
            navigationViewModel.gnssLocationMutableLiveData.removeObserver(locationObserver);
    }

    /**
     * Each call grows the set: the point is appended to the list of the previous collection, so
     * after three locations the source holds three circles. The first call, with no collection
     * yet, starts a one-element list.
     */
    public void addLocationPoint(Location currentLocation) {
        Feature currentPositionFeature = Feature.fromGeometry(
                Point.fromLngLat(currentLocation.getLongitude(), currentLocation.getLatitude()));
        List<Feature> fc;
        if (features != null && features.features() != null) {
            features.features().add(currentPositionFeature);
            fc = features.features();
        } else {
            List<Feature> newFc = new ArrayList<>();
            newFc.add(currentPositionFeature);
            fc = newFc;
        }
        updateSource(FeatureCollection.fromFeatures(fc));
    }


    private static final double DEFAULT_OPACITY = 0.8;
    /**
     * Gray color for GNSS dots
     */
    private static final String GRAY_COLOR = "#B6B0B0";
}
