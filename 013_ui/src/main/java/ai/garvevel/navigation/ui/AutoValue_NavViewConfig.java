/*
 * Holds one fixed set of navigation-view settings, route data and optional callbacks, and builds
 * that set through the nested Builder. Callers set values on Builder in any order and then call
 * build. If any required value is unset, build throws one IllegalStateException that names every
 * missing value; otherwise it passes all thirty values to the private constructor. The instance
 * returns them through the accessors it overrides from NavViewConfig. equals, hashCode and
 * toString each cover all thirty values, so two configs with the same contents compare equal and
 * hash alike.
 */
package ai.garvevel.navigation.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.maps.location.engine.LocationEngine;
import ai.garvevel.navigation.core.milestone.Milestone;
import ai.garvevel.navigation.core.milestone.MilestoneEventListener;
import ai.garvevel.navigation.core.navigation.NavEngineConfig;
import ai.garvevel.navigation.core.navigator.ProgressChangeListener;
import ai.garvevel.navigation.ui.listeners.BannerInstructionsListener;
import ai.garvevel.navigation.ui.listeners.InstructionListListener;
import ai.garvevel.navigation.ui.listeners.NavigationListener;
import ai.garvevel.navigation.ui.listeners.RouteListener;
import ai.garvevel.navigation.ui.listeners.SpeechAnnouncementListener;
import ai.garvevel.navigation.ui.voice.SpeechPlayer;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.List;

/**
 * Every field is final and is set once in the constructor, and the class has no setters, so the
 * only way to change a value is to build a new instance. Fields that hold references can still
 * point at objects that change on their own.
 */
final class AutoValue_NavViewConfig extends NavViewConfig {

  /**
   * Required and never null: Builder.route rejects null, and build refuses to run without it. This
   * is why equals and hashCode call route's methods with no null check.
   */
  private final DirectionsRoute route;

  /**
   * Boxed so that null can stand for "no value given". darkThemeResId and vehicleMarkerDrawable
   * work the same way.
   */
  private final Integer lightThemeResId;

  private final Integer darkThemeResId;

  private final String themeMode;

  /**
   * Primitive fields such as this one cannot be null. Builder holds a boxed copy so that build can
   * tell an unset value apart from false or zero.
   */
  private final boolean shouldSimulateRoute;

  private final boolean waynameChipEnabled;

  private final int locationLayerRenderMode;

  private final boolean showSpeedometer;

  private final boolean dissolvedRouteEnabled;

  /**
   * The four camera limits are stored exactly as given. Nothing in this class checks that a max is
   * at least its matching min.
   */
  private final float maxNavCameraTilt;

  private final float minNavCameraTilt;

  private final float maxNavCameraZoom;

  private final float minNavCameraZoom;

  private final boolean darkModeInTunnel;

  private final Integer vehicleMarkerDrawable;

  private final boolean shouldShowArriveDialog;

  /**
   * Required and never null. It holds the same list reference that was passed to Builder.routes,
   * so later changes to that list show through routes() and change what equals and hashCode
   * return.
   */
  private final List<DirectionsRoute> routes;

  /**
   * Required and never null, for the same reason as route.
   */
  private final NavEngineConfig navConfig;

  /**
   * This field and the ones after it, through locationEngine, are optional and may be null. equals
   * treats two nulls as equal, and hashCode counts a null as 0.
   */
  private final RouteListener routeListener;

  private final NavigationListener navigationListener;

  private final ProgressChangeListener progressChangeListener;

  private final MilestoneEventListener milestoneEventListener;

  /**
   * Optional. When present it is held by reference, like routes.
   */
  private final List<Milestone> milestones;

  private final BottomSheetBehavior.BottomSheetCallback bottomSheetCallback;

  private final InstructionListListener instructionListListener;

  private final SpeechAnnouncementListener speechAnnouncementListener;

  private final BannerInstructionsListener bannerInstructionsListener;

  private final SpeechPlayer speechPlayer;

  private final LocationEngine locationEngine;

  /**
   * Required by build even though false is a valid value.
   */
  private final boolean isRoutePreviewModel;

  /**
   * Private, so Builder.build is the only caller. It runs after build's presence checks, which is
   * why the required values always arrive non-null.
   */
  private AutoValue_NavViewConfig(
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
      List<DirectionsRoute> routes,
      NavEngineConfig navConfig,
      @Nullable RouteListener routeListener,
      @Nullable NavigationListener navigationListener,
      @Nullable ProgressChangeListener progressChangeListener,
      @Nullable MilestoneEventListener milestoneEventListener,
      @Nullable List<Milestone> milestones,
      @Nullable BottomSheetBehavior.BottomSheetCallback bottomSheetCallback,
      @Nullable InstructionListListener instructionListListener,
      @Nullable SpeechAnnouncementListener speechAnnouncementListener,
      @Nullable BannerInstructionsListener bannerInstructionsListener,
      @Nullable SpeechPlayer speechPlayer,
      @Nullable LocationEngine locationEngine,
      boolean isRoutePreviewModel) {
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
    this.routes = routes;
    this.navConfig = navConfig;
    this.routeListener = routeListener;
    this.navigationListener = navigationListener;
    this.progressChangeListener = progressChangeListener;
    this.milestoneEventListener = milestoneEventListener;
    this.milestones = milestones;
    this.bottomSheetCallback = bottomSheetCallback;
    this.instructionListListener = instructionListListener;
    this.speechAnnouncementListener = speechAnnouncementListener;
    this.bannerInstructionsListener = bannerInstructionsListener;
    this.speechPlayer = speechPlayer;
    this.locationEngine = locationEngine;
    this.isRoutePreviewModel = isRoutePreviewModel;
  }

  @Override
  public DirectionsRoute route() {
    // Never null, because of the builder's checks.
    return route;
  }

  @Nullable
  @Override
  public Integer lightThemeResId() {
    // Null when lightThemeResId was never set on the builder or was set to null.
    return lightThemeResId;
  }

  @Nullable
  @Override
  public Integer darkThemeResId() {
    return darkThemeResId;
  }

  @Nullable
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

  @Nullable
  @Override
  public Integer vehicleMarkerDrawable() {
    return vehicleMarkerDrawable;
  }

  @Override
  public boolean shouldShowArriveDialog() {
    return shouldShowArriveDialog;
  }

  @Override
  public List<DirectionsRoute> routes() {
    // Returns the stored list itself, not a copy, so callers who change it also change this
    // config.
    return routes;
  }

  @Override
  public NavEngineConfig navConfig() {
    return navConfig;
  }

  @Nullable
  @Override
  public RouteListener routeListener() {
    return routeListener;
  }

  @Nullable
  @Override
  public NavigationListener navigationListener() {
    return navigationListener;
  }

  @Nullable
  @Override
  public ProgressChangeListener progressChangeListener() {
    return progressChangeListener;
  }

  @Nullable
  @Override
  public MilestoneEventListener milestoneEventListener() {
    return milestoneEventListener;
  }

  @Nullable
  @Override
  public List<Milestone> milestones() {
    // May be null; callers must check before reading the list.
    return milestones;
  }

  @Nullable
  @Override
  public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback() {
    return bottomSheetCallback;
  }

  @Nullable
  @Override
  public InstructionListListener instructionListListener() {
    return instructionListListener;
  }

  @Nullable
  @Override
  public SpeechAnnouncementListener speechAnnouncementListener() {
    return speechAnnouncementListener;
  }

  @Nullable
  @Override
  public BannerInstructionsListener bannerInstructionsListener() {
    return bannerInstructionsListener;
  }

  @Nullable
  @Override
  public SpeechPlayer speechPlayer() {
    return speechPlayer;
  }

  @Nullable
  @Override
  public LocationEngine locationEngine() {
    return locationEngine;
  }

  @Override
  public boolean isRoutePreviewModel() {
    return isRoutePreviewModel;
  }

  /**
   * Prints all thirty values in declaration order as name=value pairs. Null references print as
   * the word null, and every other object prints through its own toString.
   */
  @Override
  public String toString() {
    return "NavViewConfig{"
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
        + "routes=" + routes + ", "
        + "navConfig=" + navConfig + ", "
        + "routeListener=" + routeListener + ", "
        + "navigationListener=" + navigationListener + ", "
        + "progressChangeListener=" + progressChangeListener + ", "
        + "milestoneEventListener=" + milestoneEventListener + ", "
        + "milestones=" + milestones + ", "
        + "bottomSheetCallback=" + bottomSheetCallback + ", "
        + "instructionListListener=" + instructionListListener + ", "
        + "speechAnnouncementListener=" + speechAnnouncementListener + ", "
        + "bannerInstructionsListener=" + bannerInstructionsListener + ", "
        + "speechPlayer=" + speechPlayer + ", "
        + "locationEngine=" + locationEngine + ", "
        + "isRoutePreviewModel=" + isRoutePreviewModel
        + "}";
  }

  /**
   * Compares field by field against any NavViewConfig, using the same value set that hashCode
   * mixes, so equal objects always get equal hashes.
   */
  @Override
  public boolean equals(Object o) {
    // Same instance: equal at once, with no field reads.
    if (o == this) {
      return true;
    }
    // Accepts any NavViewConfig, not only this class, and reads the other side through its
    // accessors. A different subclass holding the same values therefore compares equal.
    if (o instanceof NavViewConfig) {
      NavViewConfig that = (NavViewConfig) o;
      // The chained && stops at the first value that differs. route, routes and navConfig are
      // compared directly because neither side can hold null there, while nullable values take the
      // null-aware branch. Floats are compared by their bits, as in hashCode.
      return (this.route.equals(that.route()))
           && ((this.lightThemeResId == null) ? (that.lightThemeResId() == null) : this.lightThemeResId.equals(that.lightThemeResId()))
           && ((this.darkThemeResId == null) ? (that.darkThemeResId() == null) : this.darkThemeResId.equals(that.darkThemeResId()))
           && ((this.themeMode == null) ? (that.themeMode() == null) : this.themeMode.equals(that.themeMode()))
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
           && ((this.vehicleMarkerDrawable == null) ? (that.vehicleMarkerDrawable() == null) : this.vehicleMarkerDrawable.equals(that.vehicleMarkerDrawable()))
           && (this.shouldShowArriveDialog == that.shouldShowArriveDialog())
           && (this.routes.equals(that.routes()))
           && (this.navConfig.equals(that.navConfig()))
           && ((this.routeListener == null) ? (that.routeListener() == null) : this.routeListener.equals(that.routeListener()))
           && ((this.navigationListener == null) ? (that.navigationListener() == null) : this.navigationListener.equals(that.navigationListener()))
           && ((this.progressChangeListener == null) ? (that.progressChangeListener() == null) : this.progressChangeListener.equals(that.progressChangeListener()))
           && ((this.milestoneEventListener == null) ? (that.milestoneEventListener() == null) : this.milestoneEventListener.equals(that.milestoneEventListener()))
           && ((this.milestones == null) ? (that.milestones() == null) : this.milestones.equals(that.milestones()))
           && ((this.bottomSheetCallback == null) ? (that.bottomSheetCallback() == null) : this.bottomSheetCallback.equals(that.bottomSheetCallback()))
           && ((this.instructionListListener == null) ? (that.instructionListListener() == null) : this.instructionListListener.equals(that.instructionListListener()))
           && ((this.speechAnnouncementListener == null) ? (that.speechAnnouncementListener() == null) : this.speechAnnouncementListener.equals(that.speechAnnouncementListener()))
           && ((this.bannerInstructionsListener == null) ? (that.bannerInstructionsListener() == null) : this.bannerInstructionsListener.equals(that.bannerInstructionsListener()))
           && ((this.speechPlayer == null) ? (that.speechPlayer() == null) : this.speechPlayer.equals(that.speechPlayer()))
           && ((this.locationEngine == null) ? (that.locationEngine() == null) : this.locationEngine.equals(that.locationEngine()))
           && (this.isRoutePreviewModel == that.isRoutePreviewModel());
    }
    // Anything that is not a NavViewConfig is unequal. This includes null, since instanceof is
    // false for null.
    return false;
  }

  /**
   * Mixes each value into h$ in the same order that equals checks them: multiply by 1000003, then
   * XOR the value's hash. Because each step multiplies what came before, the same values in a
   * different order give a different result.
   */
  @Override
  public int hashCode() {
    // Worked start: h$ goes from 1 to 1000003, then takes route's hash by XOR. Later
    // multiplications overflow int and wrap around, as Java defines, without throwing.
    int h$ = 1;
    h$ *= 1000003;
    // No null guard is needed here, since route is required.
    h$ ^= this.route.hashCode();
    h$ *= 1000003;
    // Each nullable value adds 0 when absent, so two configs that both lack it still hash alike.
    h$ ^= (lightThemeResId == null) ? 0 : this.lightThemeResId.hashCode();
    h$ *= 1000003;
    h$ ^= (darkThemeResId == null) ? 0 : this.darkThemeResId.hashCode();
    h$ *= 1000003;
    h$ ^= (themeMode == null) ? 0 : this.themeMode.hashCode();
    h$ *= 1000003;
    // Booleans mix in 1231 for true and 1237 for false, the same numbers Boolean.hashCode uses.
    h$ ^= shouldSimulateRoute ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= waynameChipEnabled ? 1231 : 1237;
    h$ *= 1000003;
    // An int mixes in as itself. For example, a render mode of 0 leaves h$ unchanged at this XOR
    // step.
    h$ ^= this.locationLayerRenderMode;
    h$ *= 1000003;
    h$ ^= showSpeedometer ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= dissolvedRouteEnabled ? 1231 : 1237;
    h$ *= 1000003;
    // Floats mix in as their raw bits, matching the floatToIntBits test in equals. So NaN matches
    // NaN, but 0.0f and -0.0f give different bits even though == treats them as equal.
    h$ ^= Float.floatToIntBits(this.maxNavCameraTilt);
    h$ *= 1000003;
    h$ ^= Float.floatToIntBits(this.minNavCameraTilt);
    h$ *= 1000003;
    h$ ^= Float.floatToIntBits(this.maxNavCameraZoom);
    h$ *= 1000003;
    h$ ^= Float.floatToIntBits(this.minNavCameraZoom);
    h$ *= 1000003;
    h$ ^= darkModeInTunnel ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (vehicleMarkerDrawable == null) ? 0 : this.vehicleMarkerDrawable.hashCode();
    h$ *= 1000003;
    h$ ^= shouldShowArriveDialog ? 1231 : 1237;
    h$ *= 1000003;
    // List.hashCode depends on every element, so adding to or changing the shared routes list
    // changes this result.
    h$ ^= this.routes.hashCode();
    h$ *= 1000003;
    h$ ^= this.navConfig.hashCode();
    h$ *= 1000003;
    h$ ^= (routeListener == null) ? 0 : this.routeListener.hashCode();
    h$ *= 1000003;
    h$ ^= (navigationListener == null) ? 0 : this.navigationListener.hashCode();
    h$ *= 1000003;
    h$ ^= (progressChangeListener == null) ? 0 : this.progressChangeListener.hashCode();
    h$ *= 1000003;
    h$ ^= (milestoneEventListener == null) ? 0 : this.milestoneEventListener.hashCode();
    h$ *= 1000003;
    h$ ^= (milestones == null) ? 0 : this.milestones.hashCode();
    h$ *= 1000003;
    h$ ^= (bottomSheetCallback == null) ? 0 : this.bottomSheetCallback.hashCode();
    h$ *= 1000003;
    h$ ^= (instructionListListener == null) ? 0 : this.instructionListListener.hashCode();
    h$ *= 1000003;
    h$ ^= (speechAnnouncementListener == null) ? 0 : this.speechAnnouncementListener.hashCode();
    h$ *= 1000003;
    h$ ^= (bannerInstructionsListener == null) ? 0 : this.bannerInstructionsListener.hashCode();
    h$ *= 1000003;
    h$ ^= (speechPlayer == null) ? 0 : this.speechPlayer.hashCode();
    h$ *= 1000003;
    h$ ^= (locationEngine == null) ? 0 : this.locationEngine.hashCode();
    h$ *= 1000003;
    // The last value mixed; no further multiplication follows it.
    h$ ^= isRoutePreviewModel ? 1231 : 1237;
    return h$;
  }

  /**
   * Collects values through chained setters that each return this. Every field is a reference
   * type, so null means "not set yet" until build checks it.
   */
  static final class Builder extends NavViewConfig.Builder {
    private DirectionsRoute route;
    private Integer lightThemeResId;
    private Integer darkThemeResId;
    private String themeMode;
    /**
     * Boxed Boolean, Integer and Float fields stay null until their setter runs. build tests
     * exactly that to find missing required values.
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
    private List<DirectionsRoute> routes;
    private NavEngineConfig navConfig;
    private RouteListener routeListener;
    private NavigationListener navigationListener;
    private ProgressChangeListener progressChangeListener;
    private MilestoneEventListener milestoneEventListener;
    private List<Milestone> milestones;
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback;
    private InstructionListListener instructionListListener;
    private SpeechAnnouncementListener speechAnnouncementListener;
    private BannerInstructionsListener bannerInstructionsListener;
    private SpeechPlayer speechPlayer;
    private LocationEngine locationEngine;
    private Boolean isRoutePreviewModel;

    /**
     * Package-private. A new Builder starts with every field null, so every required value counts
     * as missing.
     */
    Builder() {
    }

    @Override
    public NavViewConfig.Builder route(DirectionsRoute route) {
      // Rejects null at once rather than waiting for build. routes and navConfig have the same
      // check.
      if (route == null) {
        throw new NullPointerException("Null route");
      }
      this.route = route;
      return this;
    }

    @Override
    public NavViewConfig.Builder lightThemeResId(@Nullable Integer lightThemeResId) {
      // Nullable setters store whatever they get, so passing null clears an earlier value. Calling
      // any setter twice keeps only the last value.
      this.lightThemeResId = lightThemeResId;
      return this;
    }

    @Override
    public NavViewConfig.Builder darkThemeResId(@Nullable Integer darkThemeResId) {
      this.darkThemeResId = darkThemeResId;
      return this;
    }

    @Override
    public NavViewConfig.Builder themeMode(@Nullable String themeMode) {
      this.themeMode = themeMode;
      return this;
    }

    @Override
    public NavViewConfig.Builder shouldSimulateRoute(boolean shouldSimulateRoute) {
      // Autoboxes the argument, so the field becomes non-null and build no longer counts it as
      // missing, even when the value is false.
      this.shouldSimulateRoute = shouldSimulateRoute;
      return this;
    }

    @Override
    public NavViewConfig.Builder waynameChipEnabled(boolean waynameChipEnabled) {
      this.waynameChipEnabled = waynameChipEnabled;
      return this;
    }

    @Override
    public NavViewConfig.Builder locationLayerRenderMode(int locationLayerRenderMode) {
      // Zero is a real value here: once this setter runs, the field counts as present.
      this.locationLayerRenderMode = locationLayerRenderMode;
      return this;
    }

    @Override
    public NavViewConfig.Builder showSpeedometer(boolean showSpeedometer) {
      this.showSpeedometer = showSpeedometer;
      return this;
    }

    @Override
    public NavViewConfig.Builder dissolvedRouteEnabled(boolean dissolvedRouteEnabled) {
      this.dissolvedRouteEnabled = dissolvedRouteEnabled;
      return this;
    }

    @Override
    public NavViewConfig.Builder maxNavCameraTilt(float maxNavCameraTilt) {
      // No range or ordering check against minNavCameraTilt is made here or in build.
      this.maxNavCameraTilt = maxNavCameraTilt;
      return this;
    }

    @Override
    public NavViewConfig.Builder minNavCameraTilt(float minNavCameraTilt) {
      this.minNavCameraTilt = minNavCameraTilt;
      return this;
    }

    @Override
    public NavViewConfig.Builder maxNavCameraZoom(float maxNavCameraZoom) {
      this.maxNavCameraZoom = maxNavCameraZoom;
      return this;
    }

    @Override
    public NavViewConfig.Builder minNavCameraZoom(float minNavCameraZoom) {
      this.minNavCameraZoom = minNavCameraZoom;
      return this;
    }

    @Override
    public NavViewConfig.Builder darkModeInTunnel(boolean darkModeInTunnel) {
      this.darkModeInTunnel = darkModeInTunnel;
      return this;
    }

    @Override
    public NavViewConfig.Builder vehicleMarkerDrawable(@Nullable Integer vehicleMarkerDrawable) {
      this.vehicleMarkerDrawable = vehicleMarkerDrawable;
      return this;
    }

    @Override
    public NavViewConfig.Builder shouldShowArriveDialog(boolean shouldShowArriveDialog) {
      this.shouldShowArriveDialog = shouldShowArriveDialog;
      return this;
    }

    @Override
    public NavViewConfig.Builder routes(List<DirectionsRoute> routes) {
      // An empty list passes this check and build alike; only null is refused.
      if (routes == null) {
        throw new NullPointerException("Null routes");
      }
      // Keeps the caller's list object itself, with no copy.
      this.routes = routes;
      return this;
    }

    @Override
    public NavViewConfig.Builder navConfig(NavEngineConfig navConfig) {
      // navConfig is required, so null is refused here as well as in build.
      if (navConfig == null) {
        throw new NullPointerException("Null navConfig");
      }
      this.navConfig = navConfig;
      return this;
    }

    @Override
    public NavViewConfig.Builder routeListener(@Nullable RouteListener routeListener) {
      this.routeListener = routeListener;
      return this;
    }

    @Override
    public NavViewConfig.Builder navigationListener(@Nullable NavigationListener navigationListener) {
      this.navigationListener = navigationListener;
      return this;
    }

    @Override
    public NavViewConfig.Builder progressChangeListener(@Nullable ProgressChangeListener progressChangeListener) {
      this.progressChangeListener = progressChangeListener;
      return this;
    }

    @Override
    public NavViewConfig.Builder milestoneEventListener(@Nullable MilestoneEventListener milestoneEventListener) {
      this.milestoneEventListener = milestoneEventListener;
      return this;
    }

    @Override
    public NavViewConfig.Builder milestones(@Nullable List<Milestone> milestones) {
      // Null is allowed and is carried into the built config unchanged.
      this.milestones = milestones;
      return this;
    }

    @Override
    public NavViewConfig.Builder bottomSheetCallback(@Nullable BottomSheetBehavior.BottomSheetCallback bottomSheetCallback) {
      this.bottomSheetCallback = bottomSheetCallback;
      return this;
    }

    @Override
    public NavViewConfig.Builder instructionListListener(@Nullable InstructionListListener instructionListListener) {
      this.instructionListListener = instructionListListener;
      return this;
    }

    @Override
    public NavViewConfig.Builder speechAnnouncementListener(@Nullable SpeechAnnouncementListener speechAnnouncementListener) {
      this.speechAnnouncementListener = speechAnnouncementListener;
      return this;
    }

    @Override
    public NavViewConfig.Builder bannerInstructionsListener(@Nullable BannerInstructionsListener bannerInstructionsListener) {
      this.bannerInstructionsListener = bannerInstructionsListener;
      return this;
    }

    @Override
    public NavViewConfig.Builder speechPlayer(@Nullable SpeechPlayer speechPlayer) {
      this.speechPlayer = speechPlayer;
      return this;
    }

    @Override
    public NavViewConfig.Builder locationEngine(@Nullable LocationEngine locationEngine) {
      this.locationEngine = locationEngine;
      return this;
    }

    @Override
    public NavViewConfig.Builder isRoutePreviewModel(boolean isRoutePreviewModel) {
      // Even false marks this value as present for build.
      this.isRoutePreviewModel = isRoutePreviewModel;
      return this;
    }

    /**
     * Checks the fifteen required values in declaration order. For each unset one it appends a
     * space and that value's name, then throws once with the whole list. The fifteen optional
     * values are passed through whether or not they were set. Only presence is checked; the values
     * themselves are not validated.
     */
    @Override
    public NavViewConfig build() {
      // Starts empty, so isEmpty below means nothing was missing.
      String missing = "";
      if (this.route == null) {
        missing += " route";
      }
      if (this.shouldSimulateRoute == null) {
        missing += " shouldSimulateRoute";
      }
      if (this.waynameChipEnabled == null) {
        missing += " waynameChipEnabled";
      }
      if (this.locationLayerRenderMode == null) {
        missing += " locationLayerRenderMode";
      }
      if (this.showSpeedometer == null) {
        missing += " showSpeedometer";
      }
      if (this.dissolvedRouteEnabled == null) {
        missing += " dissolvedRouteEnabled";
      }
      if (this.maxNavCameraTilt == null) {
        missing += " maxNavCameraTilt";
      }
      if (this.minNavCameraTilt == null) {
        missing += " minNavCameraTilt";
      }
      if (this.maxNavCameraZoom == null) {
        missing += " maxNavCameraZoom";
      }
      if (this.minNavCameraZoom == null) {
        missing += " minNavCameraZoom";
      }
      if (this.darkModeInTunnel == null) {
        missing += " darkModeInTunnel";
      }
      if (this.shouldShowArriveDialog == null) {
        missing += " shouldShowArriveDialog";
      }
      if (this.routes == null) {
        missing += " routes";
      }
      if (this.navConfig == null) {
        missing += " navConfig";
      }
      if (this.isRoutePreviewModel == null) {
        missing += " isRoutePreviewModel";
      }
      // Example: if only route and navConfig were never set, missing is " route navConfig" and the
      // message reads "Missing required properties: route navConfig".
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Boxed required values unbox here into the constructor's primitive parameters. This cannot
      // throw NullPointerException, because the checks above proved each one non-null. The builder
      // keeps its values afterward, so build can be called again and gives an equal config.
      return new AutoValue_NavViewConfig(
          this.route,
          this.lightThemeResId,
          this.darkThemeResId,
          this.themeMode,
          this.shouldSimulateRoute,
          this.waynameChipEnabled,
          this.locationLayerRenderMode,
          this.showSpeedometer,
          this.dissolvedRouteEnabled,
          this.maxNavCameraTilt,
          this.minNavCameraTilt,
          this.maxNavCameraZoom,
          this.minNavCameraZoom,
          this.darkModeInTunnel,
          this.vehicleMarkerDrawable,
          this.shouldShowArriveDialog,
          this.routes,
          this.navConfig,
          this.routeListener,
          this.navigationListener,
          this.progressChangeListener,
          this.milestoneEventListener,
          this.milestones,
          this.bottomSheetCallback,
          this.instructionListListener,
          this.speechAnnouncementListener,
          this.bannerInstructionsListener,
          this.speechPlayer,
          this.locationEngine,
          this.isRoutePreviewModel);
    }
  }

}
