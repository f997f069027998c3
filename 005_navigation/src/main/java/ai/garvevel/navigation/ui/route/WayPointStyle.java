/*
 * Turns an ordered list of route waypoints into map features and their icon images, and builds the
 * symbol layer that draws them. createWayPointFeatures gives each non-null point a 'waypoint-N'
 * key in its 'wayPoint-num' property and registers a bitmap under the same key. The layer from
 * createWayPointSymbolLayer reads that property as its icon name, so the two must agree on keys.
 * Subclasses draw the numbered bitmaps, while origin and destination markers come from resource
 * ids that must be set before the layer is built.
 */
package ai.garvevel.navigation.ui.route;

import ai.garvevel.kits.geojson.Feature;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.core.Style;
import ai.garvevel.maps.style.expressions.Expression;
import ai.garvevel.maps.style.layers.PropertyFactory;
import ai.garvevel.maps.style.layers.SymbolLayer;
import ai.garvevel.navigation.internal.ui.DrawableBitmapConverter;
import ai.garvevel.navigation.ui.event.IWayPointStyle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import java.util.ArrayList;
import java.util.List;

/**
 * 路线中的途径点绘制
 */
public abstract class WayPointStyle implements IWayPointStyle {

  /**
   * Read by createOriginBitmap and createOriginDrawable; stays 0 until setOriginMakerResourceId is
   * called.
   */
  public int originMakerResourceId;
  public int destinationMarkerResourceId;

  public abstract Bitmap createWayPointBitmap(int waypointNum);

  public abstract Bitmap createReachedWayPointBitmap(int waypointNum);

  @Override
  public final List<Feature> createWayPointFeatures(Style style, List<Point> pointList, @Nullable List<Point> reachedList) {
    // The counter advances only for non-null points, so a null entry leaves no gap: for [A, null,
    // B], B gets 'waypoint-2'.
    int waypointNum = 1;
    List<Feature> features = new ArrayList<>();
    if (pointList == null || pointList.size() == 0) {
      return features;
    }

    for (Point point : pointList) {
      if (point == null) {
        continue;
      }
      Feature feature = Feature.fromGeometry(point);
      feature.addStringProperty("wayPoint-num", "waypoint-" + waypointNum);
      features.add(feature);
      // The image under this key is removed before a new one is added under the same key, so a
      // later call can switch an index between reached and pending bitmaps.
      style.removeImage("waypoint-" + waypointNum);

      // contains relies on Point equality, so a reached point must compare equal to its entry in
      // pointList.
      if (reachedList != null && reachedList.contains(point)) {
        style.addImageAsync("waypoint-" + waypointNum, createReachedWayPointBitmap(waypointNum));
      } else {
        style.addImageAsync("waypoint-" + waypointNum, createWayPointBitmap(waypointNum));
      }
      waypointNum++;
    }
    return features;
  }

  @Override
  public final SymbolLayer createWayPointSymbolLayer(Context context, Style style, String wayPointLayerId, String origin, String destination) {
    // Removing a layer with this id first keeps repeated calls from leaving the old layer in the
    // style.
    SymbolLayer symbolLayer = (SymbolLayer) style.getLayerAs(wayPointLayerId);
    if (symbolLayer != null) {
      style.removeLayer(symbolLayer);
    }

    style.addImage(origin, createOriginBitmap(context));
    style.addImage(destination, createDestinationBitmap(context));

    // Icon size follows an exponential (base 1.5) curve through 0.6 at zoom 0, 0.8 at 10, 1.3 at
    // 12 and 2.8 at 22. Icons lie flat on the map and are shown even where they overlap other
    // symbols.
    return new SymbolLayer(wayPointLayerId, "nbmap-navigation-waypoint-source").withProperties(
        PropertyFactory.iconImage(Expression.get("wayPoint-num")),
        PropertyFactory.iconSize(Expression.interpolate(Expression.exponential(1.5F), Expression.zoom(),
            Expression.stop(0.0F, 0.6F),
            Expression.stop(10.0F, 0.8F),
            Expression.stop(12.0F, 1.3F),
            Expression.stop(22.0F, 2.8F))),
        PropertyFactory.iconPitchAlignment("map"),
        PropertyFactory.iconAllowOverlap(true),
        PropertyFactory.iconIgnorePlacement(true)
    );
  }

  @Override
  public final void setOriginMakerResourceId(int resource) {
    this.originMakerResourceId = resource;
  }

  @Override
  public final void setDestinationMarkerResourceId(int resource) {
    this.destinationMarkerResourceId = resource;
  }


  public final Bitmap createOriginBitmap(Context context) {
    Drawable markerImage = AppCompatResources.getDrawable(context, originMakerResourceId);
    return DrawableBitmapConverter.toBitmap(markerImage);
  }

  public final Drawable createOriginDrawable(Context context) {
    return AppCompatResources.getDrawable(context, originMakerResourceId);
  }

  public final Bitmap createDestinationBitmap(Context context) {
    Drawable markerImage = AppCompatResources.getDrawable(context, destinationMarkerResourceId);
    return DrawableBitmapConverter.toBitmap(markerImage);
  }

  public final Drawable createDestinationDrawable(Context context) {
    return AppCompatResources.getDrawable(context, destinationMarkerResourceId);
  }

}
