/*
 * Builds the maneuver arrow's map styling in a single constructor pass. It reads the fill and
 * border colors, replaces the shaft and head GeoJSON sources, registers two tinted head icons,
 * builds four layers bound to those sources by id, and stacks the layers. Each step that touches
 * the map is guarded by map.getStyle() != null. With no style, the constructor returns before
 * layers is assigned, so setLayersVisible does nothing. validateRoutePoints is static and uses
 * none of this state.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.geojson.Feature;
import ai.garvevel.kits.geojson.FeatureCollection;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.maps.core.MapView;
import ai.garvevel.maps.core.GarvevelMap;
import ai.garvevel.maps.style.expressions.Expression;
import ai.garvevel.maps.style.layers.Layer;
import ai.garvevel.maps.style.layers.LineLayer;
import ai.garvevel.maps.style.layers.PropertyFactory;
import ai.garvevel.maps.style.layers.SymbolLayer;
import ai.garvevel.maps.style.sources.GeoJsonOptions;
import ai.garvevel.maps.style.sources.GeoJsonSource;
import ai.garvevel.navigation.ui.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Creates the sources, icons and layers of the upcoming maneuver arrow (shaft and head, each with
 * a casing) and toggles their visibility. All layers start hidden.
 */
public final class NavigationArrowLayers {

    /**
     * Both shaft layers read SHAFT_SOURCE_ID and both head layers read HEAD_SOURCE_ID. Renaming
     * one side alone leaves the layers without data.
     */
    private static final String SHAFT_SOURCE_ID = "nbmap-navigation-arrow-shaft-source";
    private static final String HEAD_SOURCE_ID = "nbmap-navigation-arrow-head-source";

    /**
     * Each layer id is used twice: to remove a layer left on the style under that id, and to name
     * the new layer. The stacking calls reach the layers through getId().
     */
    private static final String SHAFT_LAYER_ID = "nbmap-navigation-arrow-shaft-layer";
    private static final String SHAFT_CASING_LAYER_ID = "nbmap-navigation-arrow-shaft-casing-layer";
    private static final String HEAD_LAYER_ID = "nbmap-navigation-arrow-head-layer";
    private static final String HEAD_CASING_LAYER_ID = "nbmap-navigation-arrow-head-casing-layer";

    /**
     * These names are registered with addImage and looked up by the head layers' iconImage, so
     * both sides must stay equal.
     */
    private static final String HEAD_ICON_ID = "nbmap-navigation-arrow-head-icon";
    private static final String HEAD_ICON_CASING_ID = "nbmap-navigation-arrow-head-icon-casing";

    /**
     * This is the head icon scale at zoom 22. The scale grows linearly from 0.3 at zoom 10, so at
     * zoom 16 it is 0.3 + 0.5 × (0.8 − 0.3) = 0.55.
     */
    private static final float TIP_NORMAL_MAX_SIZE = 0.8f;

    // Limits applied when validating the points of an arrow shaft.
    private static final double FULL_SHAFT_MAX_METERS = 120.0;
    /**
     * Points 100 m and then 90 m apart pass the per-segment check but fail on the total, since 190
     * exceeds 180. A single 130 m gap fails at once.
     */
    private static final double TOTAL_MAX_METERS = 180.0;

    /**
     * Both sources start with an empty feature collection, so their layers draw nothing until
     * features are set on them.
     */
    public final GeoJsonSource shaftSource;
    public final GeoJsonSource headSource;
    /**
     * Holds the four layers in the order shaft casing, shaft, head casing, head, which is not
     * their stacking order. It stays null when the map had no style.
     */
    public ArrayList layers;

    public NavigationArrowLayers(MapView mapView, GarvevelMap map, int style) {
        Context context = mapView.getContext();
        TypedArray attrs =
                context.obtainStyledAttributes(style, R.styleable.NavigationMapRoute);
        // The themed attribute, or the packaged color resource as a fallback, is passed with a key
        // to NavigationColors.loadColorWithDefault. Its return value becomes the fill color; the
        // border color is resolved the same way.
        int fill = NavigationColors.loadColorWithDefault(context,
                attrs.getColor(R.styleable.NavigationMapRoute_maneuverArrowColor,
                        ContextCompat.getColor(context, R.color.nbmap_navigation_route_upcoming_maneuver_arrow_color)), "navigation_maneuver_arrow_color");
        int border = NavigationColors.loadColorWithDefault(context,
                attrs.getColor(R.styleable.NavigationMapRoute_maneuverArrowBorderColor,
                        ContextCompat.getColor(context, R.color.nbmap_navigation_route_upcoming_maneuver_arrow_border_color)), "navigation_maneuver_arrow_border_color");
        // The array is recycled only after both colors are read, because a recycled TypedArray
        // must not be read again.
        attrs.recycle();

        // 1) Shaft line source, capped at max zoom 16.
        shaftSource = new GeoJsonSource(SHAFT_SOURCE_ID, FeatureCollection.fromFeatures(new Feature[0]),
                new GeoJsonOptions().withMaxZoom(16));
        // Layers using the old source are removed before the source itself. That frees the id
        // before the new source is added under it.
        if (map.getStyle() != null) {
            map.getStyle().removeLayer(SHAFT_LAYER_ID);
            map.getStyle().removeLayer(SHAFT_CASING_LAYER_ID);
            map.getStyle().removeSource(SHAFT_SOURCE_ID);
            map.getStyle().addSource(shaftSource);
        }

        // 2) Tip point source, also zoom-capped.
        headSource = new GeoJsonSource(HEAD_SOURCE_ID, FeatureCollection.fromFeatures(new Feature[0]),
                new GeoJsonOptions().withMaxZoom(16));
        if (map.getStyle() != null) {
            map.getStyle().removeLayer(HEAD_LAYER_ID);
            map.getStyle().removeLayer(HEAD_CASING_LAYER_ID);
            map.getStyle().removeSource(HEAD_SOURCE_ID);
            map.getStyle().addSource(headSource);
        }

        // 3) Head fill icon
        int headDrawableId = R.drawable.ic_arrow_head;
        // If the drawable is missing, no icon is registered. The head layer is still created and
        // then names an image the style lacks.
        Drawable headDrawable = AppCompatResources.getDrawable(mapView.getContext(), headDrawableId);
        if (headDrawable != null) {
            // wrap plus mutate gives this drawable its own state, so tinting it does not recolor
            // other users of the same resource.
            Drawable wrapped = DrawableCompat.wrap(headDrawable);
            DrawableCompat.setTint(wrapped.mutate(), fill);
            Bitmap bitmap = ai.garvevel.navigation.internal.ui.DrawableBitmapConverter.toBitmap(wrapped);
            if (map.getStyle() != null) {
                map.getStyle().addImage(HEAD_ICON_ID, bitmap);
            }
        }

        // 4) Head casing icon
        int headCasingDrawableId = R.drawable.ic_arrow_head_casing;
        Drawable headCasingDrawable = AppCompatResources.getDrawable(mapView.getContext(), headCasingDrawableId);
        if (headCasingDrawable != null) {
            Drawable wrapped = DrawableCompat.wrap(headCasingDrawable);
            DrawableCompat.setTint(wrapped.mutate(), border);
            Bitmap bitmap = ai.garvevel.navigation.internal.ui.DrawableBitmapConverter.toBitmap(wrapped);
            if (map.getStyle() != null) {
                map.getStyle().addImage(HEAD_ICON_CASING_ID, bitmap);
            }
        }

        // 5) Shaft fill line layer
        LineLayer shaftLayer = null;
        if (map.getStyle() != null) {
            // Any layer still registered under this id is removed so the new layer can take it.
            // The cast assumes the id belongs to a LineLayer.
            LineLayer existingShaft = (LineLayer) map.getStyle().getLayer(SHAFT_LAYER_ID);
            if (existingShaft != null) {
                map.getStyle().removeLayer(existingShaft);
            }
            shaftLayer = new LineLayer(SHAFT_LAYER_ID, SHAFT_SOURCE_ID);
            // Width grows linearly with zoom; for example, 5.2 + 0.5 × (15 − 5.2) = 10.1 at zoom
            // 16. Opacity is a step: 0 below zoom 14 and 1 from zoom 14 up.
            shaftLayer = shaftLayer.withProperties(
                    PropertyFactory.lineColor(Expression.color(fill)),
                    PropertyFactory.lineWidth(Expression.interpolate(Expression.linear(), Expression.zoom(),
                            Expression.stop(10, 5.2f), Expression.stop(22, 15f))),
                    PropertyFactory.lineCap("round"),
                    PropertyFactory.lineJoin("round"),
                    PropertyFactory.visibility("none"),
                    PropertyFactory.lineOpacity(Expression.step(
                            Expression.zoom(), 0.0f,
                            Expression.stop(14, 1.0f))));
        }

        // 6) Shaft casing line layer drawn beneath its fill.
        LineLayer shaftCasingLayer = null;
        if (map.getStyle() != null) {
            LineLayer existingShaftCasing = (LineLayer) map.getStyle().getLayer(SHAFT_CASING_LAYER_ID);
            if (existingShaftCasing != null) {
                map.getStyle().removeLayer(existingShaftCasing);
            }
            shaftCasingLayer = new LineLayer(SHAFT_CASING_LAYER_ID, SHAFT_SOURCE_ID);
            // Casing widths run from 6.8 to 18, which is wider than the fill at every zoom (12.4
            // against 10.1 at zoom 16). The border color therefore shows as an outline once the
            // casing sits under the fill.
            shaftCasingLayer = shaftCasingLayer.withProperties(
                    PropertyFactory.lineColor(Expression.color(border)),
                    PropertyFactory.lineWidth(Expression.interpolate(Expression.linear(), Expression.zoom(),
                            Expression.stop(10, 6.8f), Expression.stop(22, 18f))),
                    PropertyFactory.lineCap("round"),
                    PropertyFactory.lineJoin("round"),
                    PropertyFactory.visibility("none"),
                    PropertyFactory.lineOpacity(Expression.step(
                            Expression.zoom(), 0.0f,
                            Expression.stop(14, 1.0f))));
        }

        // 7) Head fill symbol layer
        SymbolLayer headLayer = null;
        if (map.getStyle() != null) {
            SymbolLayer existingHead = (SymbolLayer) map.getStyle().getLayer(HEAD_LAYER_ID);
            if (existingHead != null) {
                map.getStyle().removeLayer(existingHead);
            }
            headLayer = new SymbolLayer(HEAD_LAYER_ID, HEAD_SOURCE_ID);
            // The icon turns by each feature's nbmap-navigation-arrow-bearing property and is
            // aligned to the map. allowOverlap and ignorePlacement stop symbol collision from
            // hiding it.
            headLayer = headLayer.withProperties(
                    PropertyFactory.iconImage(HEAD_ICON_ID),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconSize(Expression.interpolate(Expression.linear(), Expression.zoom(),
                            Expression.stop(10, 0.3f), Expression.stop(22, TIP_NORMAL_MAX_SIZE))),
                    PropertyFactory.iconOffset(OffsetConstants.offsetsA),
                    PropertyFactory.iconRotationAlignment("map"),
                    PropertyFactory.iconRotate(Expression.get("nbmap-navigation-arrow-bearing")),
                    PropertyFactory.visibility("none"),
                    PropertyFactory.iconOpacity(Expression.step(
                            Expression.zoom(), 0.0f,
                            Expression.stop(14, 1.0f)))
            );
        }

        // 8) Head casing symbol
        SymbolLayer headCasingLayer = null;
        if (map.getStyle() != null) {
            SymbolLayer existingHeadCasing = (SymbolLayer) map.getStyle().getLayer(HEAD_CASING_LAYER_ID);
            if (existingHeadCasing != null) {
                map.getStyle().removeLayer(existingHeadCasing);
            }
            headCasingLayer = new SymbolLayer(HEAD_CASING_LAYER_ID, HEAD_SOURCE_ID);
            // Mirrors the head fill layer but uses the casing image and offsetsB, so both icons
            // scale, rotate and fade in together.
            headCasingLayer = headCasingLayer.withProperties(
                    PropertyFactory.iconImage(HEAD_ICON_CASING_ID),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconSize(Expression.interpolate(Expression.linear(), Expression.zoom(),
                            Expression.stop(10, 0.3f), Expression.stop(22, TIP_NORMAL_MAX_SIZE))),
                    PropertyFactory.iconOffset(OffsetConstants.offsetsB),
                    PropertyFactory.iconRotationAlignment("map"),
                    PropertyFactory.iconRotate(Expression.get("nbmap-navigation-arrow-bearing")),
                    PropertyFactory.visibility("none"),
                    PropertyFactory.iconOpacity(Expression.step(
                            Expression.zoom(), 0.0f,
                            Expression.stop(14, 1.0f)))
            );
        }

        // Without a style none of the layers were built, and returning here leaves layers null.
        if (map.getStyle() == null) {
            return;
        }

        if (shaftCasingLayer != null) {
            // The resulting order from bottom to top is shaft casing, head casing, shaft, head,
            // all below the layer ai.garvevel.annotations.points. Each addLayerAbove needs its
            // anchor layer added first, hence this sequence and the paired null checks.
            map.getStyle().addLayerBelow(shaftCasingLayer, "ai.garvevel.annotations.points");
        }
        if (headCasingLayer != null && shaftCasingLayer != null) {
            map.getStyle().addLayerAbove(headCasingLayer, shaftCasingLayer.getId());
        }
        if (shaftLayer != null && headCasingLayer != null) {
            map.getStyle().addLayerAbove(shaftLayer, headCasingLayer.getId());
        }
        if (headLayer != null && shaftLayer != null) {
            map.getStyle().addLayerAbove(headLayer, shaftLayer.getId());
        }

        layers = new ArrayList();
        layers.add(shaftCasingLayer);
        layers.add(shaftLayer);
        layers.add(headCasingLayer);
        layers.add(headLayer);
    }

    /**
     * Returns the reason why the points cannot form an arrow shaft, or null when they can.
     */
    public static String validateRoutePoints(List points) {
        // Fewer than two points cannot form a segment. A null list throws here.
        if (points.size() < 2) {
            return "pointCount<2";
        }

        double routeLength = 0.0;
        // Each step measures the pair that ends at index i. The loop returns at the first failure,
        // so the reason names that index; a null first point gives nullPoint@1.
        for (int i = 1; i < points.size(); ++i) {
            Point previous = (Point) points.get(i - 1);
            Point point = (Point) points.get(i);
            if (previous == null || point == null) {
                return "nullPoint@" + i;
            }

            double distance = TurfMeasurement.distance(previous, point, "meters");
            // NaN or infinite distances are rejected before they can enter the running total.
            if (!Double.isNaN(distance) && !Double.isInfinite(distance)) {
                if (distance > FULL_SHAFT_MAX_METERS) {
                    return "segmentGap@" + i + "=" + distance;
                }

                routeLength += distance;
                // The total is checked after every addition, so the reason carries the sum at the
                // first crossing, for example totalLength=190.0 for segments of 100 then 90.
                if (routeLength > TOTAL_MAX_METERS) {
                    return "totalLength=" + routeLength;
                }
            } else {
                return "segmentNaN@" + i;
            }
        }

        // Only a positive total passes, so points that all coincide give totalLength=0.
        if (routeLength > 0.0) {
            return null;
        } else {
            return "totalLength=0";
        }
    }

    public final void setLayersVisible(boolean visible) {
        String visibility = "none";
        if (visible) {
            visibility = "visible";
        }

        // No layers exist when construction found no style.
        if (layers == null) {
            return;
        }

        Iterator iterator = layers.iterator();

        while(iterator.hasNext()) {
            Layer layer = (Layer)iterator.next();
            // Each layer is compared with its current value first, so a layer already in the
            // wanted state gets no property update.
            if (!visibility.equals(layer.getVisibility().getValue())) {
                layer.setProperties(PropertyFactory.visibility(visibility));
            }
        }

    }
}
