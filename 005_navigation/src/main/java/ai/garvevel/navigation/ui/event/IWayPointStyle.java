/*
 * Declares how a route's origin, waypoint and destination markers are drawn: numbered bitmaps for
 * pending and reached waypoints, GeoJSON features for the points, the symbol layer that shows
 * them, and setters for the end-marker resources.
 */
package ai.garvevel.navigation.ui.event;

import ai.garvevel.kits.geojson.Feature;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.core.Style;
import ai.garvevel.maps.style.layers.SymbolLayer;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * How the origin, waypoint and destination markers of a route are drawn on the map.
 */
public interface IWayPointStyle {

    Bitmap createWayPointBitmap(int waypointNum);

    Bitmap createReachedWayPointBitmap(int waypointNum);

    /**
     * The reached list is nullable, so callers may pass null instead of an empty list.
     */
    List<Feature> createWayPointFeatures(Style style, List<Point> pointList, @Nullable List<Point> reachedList);

    SymbolLayer createWayPointSymbolLayer(Context context, Style style, String wayPointLayerId, String origin, String destination);

    void setOriginMakerResourceId(int resource);

    void setDestinationMarkerResourceId(int resource);
}
