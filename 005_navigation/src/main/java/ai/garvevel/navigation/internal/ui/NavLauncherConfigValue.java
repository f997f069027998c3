/*
 * Concrete value class for NavLauncherConfig that stores twenty-three settings in final fields.
 * The constructor assigns each argument as given, and each accessor returns its field. toString,
 * equals and hashCode are built over all twenty-three fields in constructor order. equals reads
 * the other side only through the NavLauncherConfig accessors, so any NavLauncherConfig with
 * matching values compares equal to this one.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.maps.camera.CameraPosition;
import ai.garvevel.navigation.ui.NavLauncherConfig;

import java.util.List;

public final class NavLauncherConfigValue extends NavLauncherConfig {

  /**
   * equals and hashCode call methods on this field directly, so it must be non-null for either to
   * work.
   */
  public final DirectionsRoute route;
  /**
   * May be null; equals treats two nulls as equal, and hashCode adds 0 for null.
   */
  public final Integer lightThemeResId;
  public final Integer darkThemeResId;
  public final String themeMode;
  public final boolean shouldSimulateRoute;
  public final boolean waynameChipEnabled;
  /**
   * Compared with == in equals and XORed into the hash as its raw int value.
   */
  public final int locationLayerRenderMode;
  public final boolean showSpeedometer;
  public final boolean dissolvedRouteEnabled;
  /**
   * The four camera limits are compared by bit pattern in equals, so NaN equals NaN but 0.0f and
   * -0.0f differ, because their bits are 0 and 0x80000000.
   */
  public final float maxNavCameraTilt;
  public final float minNavCameraTilt;
  public final float maxNavCameraZoom;
  public final float minNavCameraZoom;
  public final boolean darkModeInTunnel;
  /**
   * A nullable Integer, handled null-aware in equals and hashCode like the theme ids.
   */
  public final Integer vehicleMarkerDrawable;
  public final boolean shouldShowArriveDialog;
  /**
   * May be null; compared with its own equals when present.
   */
  public final CameraPosition initialMapCameraPosition;
  public final String navigationMapStyle;
  public final boolean isRoutePreviewModel;
  public final boolean isEnhancedReroute;
  /**
   * Raw List kept by reference. Like route, it must be non-null for equals and hashCode. List
   * equality compares the elements in order.
   */
  public final List routes;
  /**
   * A nullable Boolean with three states; null is distinct from false in equals and adds 0 to the
   * hash.
   */
  public final Boolean useSensorLocation;
  public final boolean stopDetection;

  /**
   * The constructor does no null checks and no copying, so routes stays the caller's list
   * instance. The useSensorLocationEngine argument is stored in the useSensorLocation field.
   */
  public NavLauncherConfigValue(DirectionsRoute route, Integer lightThemeResId, Integer darkThemeResId, String themeMode, boolean shouldSimulateRoute, boolean waynameChipEnabled, int locationLayerRenderMode, boolean showSpeedometer, boolean dissolvedRouteEnabled, float maxNavCameraTilt, float minNavCameraTilt, float maxNavCameraZoom, float minNavCameraZoom, boolean darkModeInTunnel, Integer vehicleMarkerDrawable, boolean shouldShowArriveDialog, CameraPosition initialMapCameraPosition, String navigationMapStyle, boolean isRoutePreviewModel, boolean isEnhancedReroute, List routes, Boolean useSensorLocationEngine, boolean stopDetection) {
    this.route = route;
    this.lightThemeResId = lightThemeResId;
    this.darkThemeResId = darkThemeResId;
    this.themeMode = themeMode;
    this.shouldSimulateRoute = shouldSimulateRoute;
    this.waynameChipEnabled = waynameChipEnabled;
    this.locationLayerRenderMode = locationLayerRenderMode;
    this.showSpeedometer = showSpeedometer;
    this.dissolvedRouteEnabled = dissolvedRouteEnabled;
    this.maxNavCameraTilt = maxNavCameraTilt;
    this.minNavCameraTilt = minNavCameraTilt;
    this.maxNavCameraZoom = maxNavCameraZoom;
    this.minNavCameraZoom = minNavCameraZoom;
    this.darkModeInTunnel = darkModeInTunnel;
    this.vehicleMarkerDrawable = vehicleMarkerDrawable;
    this.shouldShowArriveDialog = shouldShowArriveDialog;
    this.initialMapCameraPosition = initialMapCameraPosition;
    this.navigationMapStyle = navigationMapStyle;
    this.isRoutePreviewModel = isRoutePreviewModel;
    this.isEnhancedReroute = isEnhancedReroute;
    this.routes = routes;
    this.useSensorLocation = useSensorLocationEngine;
    this.stopDetection = stopDetection;
  }

  /**
   * Returns the stored Boolean, which may be null, so unboxing the result without a check can
   * throw.
   */
  @Override
  public Boolean useSensorLocation() {
    return useSensorLocation;
  }

  @Override
  public boolean stopDetection() {
    return stopDetection;
  }

  /**
   * Returns the same list instance given to the constructor.
   */
  @Override
  public List routes() {
    return routes;
  }

  @Override
  public boolean isEnhancedReroute() {
    return isEnhancedReroute;
  }

  @Override
  public boolean isRoutePreviewModel() {
    return isRoutePreviewModel;
  }

  @Override
  public String navigationMapStyle() {
    return navigationMapStyle;
  }

  @Override
  public CameraPosition initialMapCameraPosition() {
    return initialMapCameraPosition;
  }

  @Override
  public DirectionsRoute route() {
    return route;
  }

  @Override
  public Integer lightThemeResId() {
    return lightThemeResId;
  }

  @Override
  public Integer darkThemeResId() {
    return darkThemeResId;
  }

  @Override
  public String themeMode() {
    return themeMode;
  }

  @Override
  public boolean shouldSimulateRoute() {
    return shouldSimulateRoute;
  }

  @Override
  public boolean waynameChipEnabled() {
    return waynameChipEnabled;
  }

  @Override
  public int locationLayerRenderMode() {
    return locationLayerRenderMode;
  }

  @Override
  public boolean showSpeedometer() {
    return showSpeedometer;
  }

  @Override
  public boolean dissolvedRouteEnabled() {
    return dissolvedRouteEnabled;
  }

  @Override
  public float maxNavCameraTilt() {
    return maxNavCameraTilt;
  }

  @Override
  public float minNavCameraTilt() {
    return minNavCameraTilt;
  }

  @Override
  public float maxNavCameraZoom() {
    return maxNavCameraZoom;
  }

  @Override
  public float minNavCameraZoom() {
    return minNavCameraZoom;
  }

  @Override
  public boolean darkModeInTunnel() {
    return darkModeInTunnel;
  }

  @Override
  public Integer vehicleMarkerDrawable() {
    return vehicleMarkerDrawable;
  }

  @Override
  public boolean shouldShowArriveDialog() {
    return shouldShowArriveDialog;
  }

  /**
   * The label uses the parent type name. Null fields print as "null" through string concatenation,
   * so toString never throws on nullable fields.
   */
  @Override
  public String toString() {
    return "NavLauncherConfig{"
      + "route=" + route + ", "
      + "lightThemeResId=" + lightThemeResId + ", "
      + "darkThemeResId=" + darkThemeResId + ", "
      + "themeMode=" + themeMode + ", "
      + "shouldSimulateRoute=" + shouldSimulateRoute + ", "
      + "waynameChipEnabled=" + waynameChipEnabled + ", "
      + "locationLayerRenderMode=" + locationLayerRenderMode + ", "
      + "showSpeedometer=" + showSpeedometer + ", "
      + "dissolvedRouteEnabled=" + dissolvedRouteEnabled + ", "
      + "maxNavCameraTilt=" + maxNavCameraTilt + ", "
      + "minNavCameraTilt=" + minNavCameraTilt + ", "
      + "maxNavCameraZoom=" + maxNavCameraZoom + ", "
      + "minNavCameraZoom=" + minNavCameraZoom + ", "
      + "darkModeInTunnel=" + darkModeInTunnel + ", "
      + "vehicleMarkerDrawable=" + vehicleMarkerDrawable + ", "
      + "shouldShowArriveDialog=" + shouldShowArriveDialog + ", "
      + "initialMapCameraPosition=" + initialMapCameraPosition + ", "
      + "navigationMapStyle=" + navigationMapStyle + ", "
      + "isRoutePreviewModel=" + isRoutePreviewModel + ", "
      + "isEnhancedReroute=" + isEnhancedReroute + ", "
      + "routes=" + routes + ", "
      + "useSensorLocation=" + useSensorLocation + ", "
      + "stopDetection=" + stopDetection
      + "}";
  }

  /**
   * The identity check returns early. Any object that is not a NavLauncherConfig, including null,
   * falls through to false.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof NavLauncherConfig) {
      NavLauncherConfig that = (NavLauncherConfig) o;
      // Object fields use null-aware equals, except route and routes. Primitives use ==, and
      // floats are compared through Float.floatToIntBits, matching how hashCode mixes them.
      // Evaluation stops at the first mismatch.
      return (this.route.equals(that.route()))
        && (this.lightThemeResId == null ? that.lightThemeResId() == null : this.lightThemeResId.equals(that.lightThemeResId()))
        && (this.darkThemeResId == null ? that.darkThemeResId() == null : this.darkThemeResId.equals(that.darkThemeResId()))
        && (this.themeMode == null ? that.themeMode() == null : this.themeMode.equals(that.themeMode()))
        && (this.shouldSimulateRoute == that.shouldSimulateRoute())
        && (this.waynameChipEnabled == that.waynameChipEnabled())
        && (this.locationLayerRenderMode == that.locationLayerRenderMode())
        && (this.showSpeedometer == that.showSpeedometer())
        && (this.dissolvedRouteEnabled == that.dissolvedRouteEnabled())
        && (Float.floatToIntBits(this.maxNavCameraTilt) == Float.floatToIntBits(that.maxNavCameraTilt()))
        && (Float.floatToIntBits(this.minNavCameraTilt) == Float.floatToIntBits(that.minNavCameraTilt()))
        && (Float.floatToIntBits(this.maxNavCameraZoom) == Float.floatToIntBits(that.maxNavCameraZoom()))
        && (Float.floatToIntBits(this.minNavCameraZoom) == Float.floatToIntBits(that.minNavCameraZoom()))
        && (this.darkModeInTunnel == that.darkModeInTunnel())
        && (this.vehicleMarkerDrawable == null ? that.vehicleMarkerDrawable() == null : this.vehicleMarkerDrawable.equals(that.vehicleMarkerDrawable()))
        && (this.shouldShowArriveDialog == that.shouldShowArriveDialog())
        && (this.initialMapCameraPosition == null ? that.initialMapCameraPosition() == null : this.initialMapCameraPosition.equals(that.initialMapCameraPosition()))
        && (this.navigationMapStyle == null ? that.navigationMapStyle() == null : this.navigationMapStyle.equals(that.navigationMapStyle()))
        && (this.isRoutePreviewModel == that.isRoutePreviewModel())
        && (this.isEnhancedReroute == that.isEnhancedReroute())
        && (this.routes.equals(that.routes()))
        && (this.useSensorLocation == null ? that.useSensorLocation() == null : this.useSensorLocation.equals(that.useSensorLocation()))
          && (this.stopDetection == that.stopDetection());
    }
    return false;
  }

  /**
   * For each field in declaration order, the hash is multiplied by 1000003 and then XORed with
   * that field's hash. Overflow wraps silently. Starting from 1, the first step gives 1000003. If
   * route hashes to 0, the second multiply gives 1000006000009, which wraps to -721379959.
   */
  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // route is hashed without a null check, mirroring equals.
    h ^= this.route.hashCode();
    h *= 1000003;
    h ^= (lightThemeResId == null) ? 0 : this.lightThemeResId.hashCode();
    h *= 1000003;
    h ^= (darkThemeResId == null) ? 0 : this.darkThemeResId.hashCode();
    h *= 1000003;
    h ^= (themeMode == null) ? 0 : this.themeMode.hashCode();
    h *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false, so booleans mix in
    // as their boxed form would.
    h ^= this.shouldSimulateRoute ? 1231 : 1237;
    h *= 1000003;
    h ^= this.waynameChipEnabled ? 1231 : 1237;
    h *= 1000003;
    // The int is XORed in directly, which equals Integer.hashCode of the value.
    h ^= this.locationLayerRenderMode;
    h *= 1000003;
    h ^= this.showSpeedometer ? 1231 : 1237;
    h *= 1000003;
    h ^= this.dissolvedRouteEnabled ? 1231 : 1237;
    h *= 1000003;
    // Using the bit pattern keeps the hash consistent with the float comparison in equals.
    h ^= Float.floatToIntBits(this.maxNavCameraTilt);
    h *= 1000003;
    h ^= Float.floatToIntBits(this.minNavCameraTilt);
    h *= 1000003;
    h ^= Float.floatToIntBits(this.maxNavCameraZoom);
    h *= 1000003;
    h ^= Float.floatToIntBits(this.minNavCameraZoom);
    h *= 1000003;
    h ^= this.darkModeInTunnel ? 1231 : 1237;
    h *= 1000003;
    h ^= (vehicleMarkerDrawable == null) ? 0 : this.vehicleMarkerDrawable.hashCode();
    h *= 1000003;
    h ^= this.shouldShowArriveDialog ? 1231 : 1237;
    h *= 1000003;
    h ^= (initialMapCameraPosition == null) ? 0 : this.initialMapCameraPosition.hashCode();
    h *= 1000003;
    h ^= (navigationMapStyle == null) ? 0 : this.navigationMapStyle.hashCode();
    h *= 1000003;
    h ^= this.isRoutePreviewModel ? 1231 : 1237;
    h *= 1000003;
    h ^= this.isEnhancedReroute ? 1231 : 1237;
    h *= 1000003;
    // Delegates to List.hashCode, which depends on element order and each element's hash.
    h ^= this.routes.hashCode();
    h *= 1000003;
    // A null Boolean contributes 0, distinct from the 1231 or 1237 of a boxed true or false.
    h ^= (useSensorLocation == null) ? 0 : this.useSensorLocation.hashCode();
    h *= 1000003;
    h ^= this.stopDetection ? 1231 : 1237;
    // The last field is mixed in without a trailing multiply.
    return h;
  }
}
