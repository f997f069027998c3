/*
 * Holds the immutable settings for launching navigation: a route and a list of routes, theme
 * choices, camera tilt and zoom limits, map style, and a set of feature flags. Values are
 * collected by the nested Builder, whose build() checks that every required property was set
 * before calling the private constructor. In this code, that constructor is the only way an
 * instance is made. equals and hashCode cover all 23 properties, and equals accepts any
 * NavLauncherConfig, reading the other side through its accessors. route and routes are never null
 * in a built instance, because both their setters and build() reject null.
 */
package ai.garvevel.navigation.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.maps.camera.CameraPosition;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Final, with every field final and set once in the constructor, so a built instance can't change
 * afterwards.
 */
final class AutoValue_NavLauncherConfig extends NavLauncherConfig {

  /**
   * Never null, so equals and hashCode call its methods without a check.
   */
  private final DirectionsRoute route;

  private final Integer lightThemeResId;

  private final Integer darkThemeResId;

  private final String themeMode;

  /**
   * The primitive flags are always present in a built instance, because build() refuses to run
   * while any of them is unset.
   */
  private final boolean shouldSimulateRoute;

  private final boolean waynameChipEnabled;

  private final int locationLayerRenderMode;

  private final boolean showSpeedometer;

  private final boolean dissolvedRouteEnabled;

  /**
   * The four camera floats are compared and hashed by bit pattern, so NaN equals NaN, while 0.0f
   * and -0.0f count as different.
   */
  private final float maxNavCameraTilt;

  private final float minNavCameraTilt;

  private final float maxNavCameraZoom;

  private final float minNavCameraZoom;

  private final boolean darkModeInTunnel;

  private final Integer vehicleMarkerDrawable;

  private final boolean shouldShowArriveDialog;

  private final CameraPosition initialMapCameraPosition;

  private final String navigationMapStyle;

  private final boolean isRoutePreviewModel;

  private final boolean isEnhancedReroute;

  /**
   * Never null, like route. The constructor stores the list object handed to the builder; no copy
   * is made here.
   */
  private final List<DirectionsRoute> routes;

  /**
   * Boxed, unlike the other flags, so it can also be null when not given. equals treats null as
   * equal only to null.
   */
  private final Boolean useSensorLocation;

  private final boolean stopDetection;

  /**
   * Private: instances come from Builder.build, which has already checked the required values, so
   * no checks are repeated here.
   */
  private AutoValue_NavLauncherConfig(
      DirectionsRoute route,
      @Nullable Integer lightThemeResId,
      @Nullable Integer darkThemeResId,
      @Nullable String themeMode,
      boolean shouldSimulateRoute,
      boolean waynameChipEnabled,
      int locationLayerRenderMode,
      boolean showSpeedometer,
      boolean dissolvedRouteEnabled,
      float maxNavCameraTilt,
      float minNavCameraTilt,
      float maxNavCameraZoom,
      float minNavCameraZoom,
      boolean darkModeInTunnel,
      @Nullable Integer vehicleMarkerDrawable,
      boolean shouldShowArriveDialog,
      @Nullable CameraPosition initialMapCameraPosition,
      @Nullable String navigationMapStyle,
      boolean isRoutePreviewModel,
      boolean isEnhancedReroute,
      List<DirectionsRoute> routes,
      @Nullable Boolean useSensorLocation,
      boolean stopDetection) {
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
    this.useSensorLocation = useSensorLocation;
    this.stopDetection = stopDetection;
  }

  /**
   * Accessors return the stored fields as they are, and equals reads the other object only through
   * these overrides.
   */
  @Override
  public DirectionsRoute route() {
    return route;
  }

  @Override
  @Nullable
  public Integer lightThemeResId() {
    return lightThemeResId;
  }

  @Override
  @Nullable
  public Integer darkThemeResId() {
    return darkThemeResId;
  }

  @Override
  @Nullable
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
  @Nullable
  public Integer vehicleMarkerDrawable() {
    return vehicleMarkerDrawable;
  }

  @Override
  public boolean shouldShowArriveDialog() {
    return shouldShowArriveDialog;
  }

  @Override
  @Nullable
  public CameraPosition initialMapCameraPosition() {
    return initialMapCameraPosition;
  }

  @Override
  @Nullable
  public String navigationMapStyle() {
    return navigationMapStyle;
  }

  @Override
  public boolean isRoutePreviewModel() {
    return isRoutePreviewModel;
  }

  @Override
  public boolean isEnhancedReroute() {
    return isEnhancedReroute;
  }

  @Override
  public List<DirectionsRoute> routes() {
    // Returns the stored list object itself, not a copy.
    return routes;
  }

  @Override
  @Nullable
  public Boolean useSensorLocation() {
    // May be null, so callers face three states: true, false and unset.
    return useSensorLocation;
  }

  @Override
  public boolean stopDetection() {
    return stopDetection;
  }

  @Override
  public String toString() {
    // Lists every property in declaration order as name=value. Nulls print as null, and routes
    // print through their own toString.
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

  @Override
  public boolean equals(Object o) {
    // Identity shortcut, which also avoids comparing every field with itself.
    if (o == this) {
      return true;
    }
    // Any NavLauncherConfig can match, not only this class. Nullable properties use a null-safe
    // check, primitives use ==, and floats use floatToIntBits, mirroring hashCode.
    if (o instanceof NavLauncherConfig) {
      NavLauncherConfig that = (NavLauncherConfig) o;
      // route and routes are compared without null checks on this side, relying on the non-null
      // invariant.
      return this.route.equals(that.route())
          && (this.lightThemeResId == null ? that.lightThemeResId() == null : this.lightThemeResId.equals(that.lightThemeResId()))
          && (this.darkThemeResId == null ? that.darkThemeResId() == null : this.darkThemeResId.equals(that.darkThemeResId()))
          && (this.themeMode == null ? that.themeMode() == null : this.themeMode.equals(that.themeMode()))
          && this.shouldSimulateRoute == that.shouldSimulateRoute()
          && this.waynameChipEnabled == that.waynameChipEnabled()
          && this.locationLayerRenderMode == that.locationLayerRenderMode()
          && this.showSpeedometer == that.showSpeedometer()
          && this.dissolvedRouteEnabled == that.dissolvedRouteEnabled()
          && Float.floatToIntBits(this.maxNavCameraTilt) == Float.floatToIntBits(that.maxNavCameraTilt())
          && Float.floatToIntBits(this.minNavCameraTilt) == Float.floatToIntBits(that.minNavCameraTilt())
          && Float.floatToIntBits(this.maxNavCameraZoom) == Float.floatToIntBits(that.maxNavCameraZoom())
          && Float.floatToIntBits(this.minNavCameraZoom) == Float.floatToIntBits(that.minNavCameraZoom())
          && this.darkModeInTunnel == that.darkModeInTunnel()
          && (this.vehicleMarkerDrawable == null ? that.vehicleMarkerDrawable() == null : this.vehicleMarkerDrawable.equals(that.vehicleMarkerDrawable()))
          && this.shouldShowArriveDialog == that.shouldShowArriveDialog()
          && (this.initialMapCameraPosition == null ? that.initialMapCameraPosition() == null : this.initialMapCameraPosition.equals(that.initialMapCameraPosition()))
          && (this.navigationMapStyle == null ? that.navigationMapStyle() == null : this.navigationMapStyle.equals(that.navigationMapStyle()))
          && this.isRoutePreviewModel == that.isRoutePreviewModel()
          && this.isEnhancedReroute == that.isEnhancedReroute()
          && this.routes.equals(that.routes())
          && (this.useSensorLocation == null ? that.useSensorLocation() == null : this.useSensorLocation.equals(that.useSensorLocation()))
          && this.stopDetection == that.stopDetection();
    }
    // Null and any other type are unequal, since instanceof is false for both.
    return false;
  }

  @Override
  public int hashCode() {
    // Folds each property in declaration order: multiply by 1000003, then XOR that property's
    // hash. Null adds 0, true and false add 1231 and 1237 (Boolean.hashCode's values), and floats
    // add their bit pattern. The first step turns 1 into 1000003 before the route's hash is mixed
    // in, and later products wrap around in int arithmetic.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= route.hashCode();
    h$ *= 1000003;
    h$ ^= (lightThemeResId == null) ? 0 : lightThemeResId.hashCode();
    h$ *= 1000003;
    h$ ^= (darkThemeResId == null) ? 0 : darkThemeResId.hashCode();
    h$ *= 1000003;
    h$ ^= (themeMode == null) ? 0 : themeMode.hashCode();
    h$ *= 1000003;
    h$ ^= shouldSimulateRoute ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= waynameChipEnabled ? 1231 : 1237;
    h$ *= 1000003;
    // The int render mode is XORed in directly as its own hash.
    h$ ^= locationLayerRenderMode;
    h$ *= 1000003;
    h$ ^= showSpeedometer ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= dissolvedRouteEnabled ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= Float.floatToIntBits(maxNavCameraTilt);
    h$ *= 1000003;
    h$ ^= Float.floatToIntBits(minNavCameraTilt);
    h$ *= 1000003;
    h$ ^= Float.floatToIntBits(maxNavCameraZoom);
    h$ *= 1000003;
    h$ ^= Float.floatToIntBits(minNavCameraZoom);
    h$ *= 1000003;
    h$ ^= darkModeInTunnel ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (vehicleMarkerDrawable == null) ? 0 : vehicleMarkerDrawable.hashCode();
    h$ *= 1000003;
    h$ ^= shouldShowArriveDialog ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (initialMapCameraPosition == null) ? 0 : initialMapCameraPosition.hashCode();
    h$ *= 1000003;
    h$ ^= (navigationMapStyle == null) ? 0 : navigationMapStyle.hashCode();
    h$ *= 1000003;
    h$ ^= isRoutePreviewModel ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= isEnhancedReroute ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= routes.hashCode();
    h$ *= 1000003;
    h$ ^= (useSensorLocation == null) ? 0 : useSensorLocation.hashCode();
    h$ *= 1000003;
    h$ ^= stopDetection ? 1231 : 1237;
    // Equal configs give equal results, because every value mixed in here is compared the same way
    // in equals.
    return h$;
  }

  /**
   * Mutable, chainable collector of values. Setters may run in any order and more than once, and
   * the last value wins.
   */
  static final class Builder extends NavLauncherConfig.Builder {
    private DirectionsRoute route;
    private Integer lightThemeResId;
    private Integer darkThemeResId;
    private String themeMode;
    /**
     * Primitive setter arguments are stored boxed, so an unset flag stays null rather than false;
     * that is how build() tells a missing value from a false or zero one.
     */
    private Boolean shouldSimulateRoute;
    private Boolean waynameChipEnabled;
    private Integer locationLayerRenderMode;
    private Boolean showSpeedometer;
    private Boolean dissolvedRouteEnabled;
    private Float maxNavCameraTilt;
    private Float minNavCameraTilt;
    private Float maxNavCameraZoom;
    private Float minNavCameraZoom;
    private Boolean darkModeInTunnel;
    private Integer vehicleMarkerDrawable;
    private Boolean shouldShowArriveDialog;
    private CameraPosition initialMapCameraPosition;
    private String navigationMapStyle;
    private Boolean isRoutePreviewModel;
    private Boolean isEnhancedReroute;
    private List<DirectionsRoute> routes;
    private Boolean useSensorLocation;
    private Boolean stopDetection;
    /**
     * Package-private; every field starts null, meaning not set.
     */
    Builder() {
    }
    @Override
    public NavLauncherConfig.Builder route(DirectionsRoute route) {
      // Rejects null at once rather than waiting for build(); the routes setter does the same.
      if (route == null) {
        throw new NullPointerException("Null route");
      }
      this.route = route;
      return this;
    }
    @Override
    public NavLauncherConfig.Builder lightThemeResId(@Nullable Integer lightThemeResId) {
      this.lightThemeResId = lightThemeResId;
      return this;
    }
    @Override
    public NavLauncherConfig.Builder darkThemeResId(@Nullable Integer darkThemeResId) {
      this.darkThemeResId = darkThemeResId;
      return this;
    }
    @Override
    public NavLauncherConfig.Builder themeMode(@Nullable String themeMode) {
      this.themeMode = themeMode;
      return this;
    }
    @Override
    public NavLauncherConfig.Builder shouldSimulateRoute(boolean shouldSimulateRoute) {
      this.shouldSimulateRoute = shouldSimulateRoute;
      return this;
    }
    @Override
    public NavLauncherConfig.Builder waynameChipEnabled(boolean waynameChipEnabled) {
      this.waynameChipEnabled = waynameChipEnabled;
      return this;
    }
    @Override
    public NavLauncherConfig.Builder locationLayerRenderMode(int locationLayerRenderMode) {
      // The render mode and camera limits are stored as given; nothing here checks their range or
      // that a minimum is below its maximum.
      this.locationLayerRenderMode = locationLayerRenderMode;
      return this;
    }
    @Override
    public NavLauncherConfig.Builder showSpeedometer(boolean showSpeedometer) {
      this.showSpeedometer = showSpeedometer;
      return this;
    }
    @Override
    public NavLauncherConfig.Builder dissolvedRouteEnabled(boolean dissolvedRouteEnabled) {
      this.dissolvedRouteEnabled = dissolvedRouteEnabled;
      return this;
    }
    @Override
    public NavLauncherConfig.Builder maxNavCameraTilt(float maxNavCameraTilt) {
      this.maxNavCameraTilt = maxNavCameraTilt;
      return this;
    }
    @Override
    public NavLauncherConfig.Builder minNavCameraTilt(float minNavCameraTilt) {
      this.minNavCameraTilt = minNavCameraTilt;
      return this;
    }
    @Override
    public NavLauncherConfig.Builder maxNavCameraZoom(float maxNavCameraZoom) {
      this.maxNavCameraZoom = maxNavCameraZoom;
      return this;
    }
    @Override
    public NavLauncherConfig.Builder minNavCameraZoom(float minNavCameraZoom) {
      this.minNavCameraZoom = minNavCameraZoom;
      return this;
    }
    @Override
    public NavLauncherConfig.Builder darkModeInTunnel(boolean darkModeInTunnel) {
      this.darkModeInTunnel = darkModeInTunnel;
      return this;
    }
    @Override
    public NavLauncherConfig.Builder vehicleMarkerDrawable(@Nullable Integer vehicleMarkerDrawable) {
      this.vehicleMarkerDrawable = vehicleMarkerDrawable;
      return this;
    }
    @Override
    public NavLauncherConfig.Builder shouldShowArriveDialog(boolean shouldShowArriveDialog) {
      this.shouldShowArriveDialog = shouldShowArriveDialog;
      return this;
    }
    @Override
    public NavLauncherConfig.Builder initialMapCameraPosition(@Nullable CameraPosition initialMapCameraPosition) {
      this.initialMapCameraPosition = initialMapCameraPosition;
      return this;
    }
    @Override
    public NavLauncherConfig.Builder navigationMapStyle(@Nullable String navigationMapStyle) {
      this.navigationMapStyle = navigationMapStyle;
      return this;
    }
    @Override
    public NavLauncherConfig.Builder isRoutePreviewModel(boolean isRoutePreviewModel) {
      this.isRoutePreviewModel = isRoutePreviewModel;
      return this;
    }
    @Override
    public NavLauncherConfig.Builder isEnhancedReroute(boolean isEnhancedReroute) {
      this.isEnhancedReroute = isEnhancedReroute;
      return this;
    }
    @Override
    public NavLauncherConfig.Builder routes(List<DirectionsRoute> routes) {
      if (routes == null) {
        throw new NullPointerException("Null routes");
      }
      this.routes = routes;
      return this;
    }
    @Override
    public NavLauncherConfig.Builder useSensorLocation(@Nullable Boolean useSensorLocation) {
      this.useSensorLocation = useSensorLocation;
      return this;
    }
    @Override
    public NavLauncherConfig.Builder stopDetection(boolean stopDetection) {
      this.stopDetection = stopDetection;
      return this;
    }
    @Override
    public NavLauncherConfig build() {
      // Gathers the names of all unset required properties before failing, so one exception
      // reports every gap. If only routes and stopDetection are unset, the message reads "Missing
      // required properties: routes stopDetection".
      String missing = "";
      // This catches a route setter that was never called, since calling it with null already
      // throws.
      if (route == null) {
        missing += " route";
      }
      if (shouldSimulateRoute == null) {
        missing += " shouldSimulateRoute";
      }
      if (waynameChipEnabled == null) {
        missing += " waynameChipEnabled";
      }
      if (locationLayerRenderMode == null) {
        missing += " locationLayerRenderMode";
      }
      if (showSpeedometer == null) {
        missing += " showSpeedometer";
      }
      if (dissolvedRouteEnabled == null) {
        missing += " dissolvedRouteEnabled";
      }
      if (maxNavCameraTilt == null) {
        missing += " maxNavCameraTilt";
      }
      if (minNavCameraTilt == null) {
        missing += " minNavCameraTilt";
      }
      if (maxNavCameraZoom == null) {
        missing += " maxNavCameraZoom";
      }
      if (minNavCameraZoom == null) {
        missing += " minNavCameraZoom";
      }
      if (darkModeInTunnel == null) {
        missing += " darkModeInTunnel";
      }
      if (shouldShowArriveDialog == null) {
        missing += " shouldShowArriveDialog";
      }
      if (isRoutePreviewModel == null) {
        missing += " isRoutePreviewModel";
      }
      if (isEnhancedReroute == null) {
        missing += " isEnhancedReroute";
      }
      if (routes == null) {
        missing += " routes";
      }
      if (stopDetection == null) {
        missing += " stopDetection";
      }
      // Only the 16 non-nullable properties are checked here; the @Nullable ones may stay null.
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Boxed values are unboxed into the constructor's primitive parameters, which cannot fail
      // because each was checked above. The builder keeps its values, so calling build() again
      // yields a new instance that is equal to the first.
      return new AutoValue_NavLauncherConfig(
          route,
          lightThemeResId,
          darkThemeResId,
          themeMode,
          shouldSimulateRoute,
          waynameChipEnabled,
          locationLayerRenderMode,
          showSpeedometer,
          dissolvedRouteEnabled,
          maxNavCameraTilt,
          minNavCameraTilt,
          maxNavCameraZoom,
          minNavCameraZoom,
          darkModeInTunnel,
          vehicleMarkerDrawable,
          shouldShowArriveDialog,
          initialMapCameraPosition,
          navigationMapStyle,
          isRoutePreviewModel,
          isEnhancedReroute,
          routes,
          useSensorLocation,
          stopDetection);
    }
  }

}
