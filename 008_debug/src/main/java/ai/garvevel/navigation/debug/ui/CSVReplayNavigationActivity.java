/*
 * Replays a recorded location CSV through the navigation view, taking the route either from
 * RouteCache or, when a session ID is given, by requesting it again from the session's recorded
 * route data. Both paths create a CSVReplayLocationEngine and initialize the view. Navigation
 * begins only once both onNavigationReady and a route have arrived, in whichever order. The
 * routeRequestGeneration counter is shared by the request callbacks, the error path and onDestroy,
 * so late responses are dropped. After start, overlay controls pause or change replay speed, and a
 * status label is refreshed every 500 ms on the main looper until destroy.
 */
package ai.garvevel.navigation.debug.ui;

import ai.garvevel.kits.directions.models.DirectionsResponse;
import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.navigation.core.navigation.NavEngineConfig;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.offroute.NbLogger;
import ai.garvevel.navigation.debug.R;
import ai.garvevel.navigation.debug.csv.CsvRouteData;
import ai.garvevel.navigation.debug.engine.CSVReplayLocationEngine;
import ai.garvevel.navigation.debug.utils.UiUtils;
import ai.garvevel.navigation.ui.NBNavigation;
import ai.garvevel.navigation.ui.NavViewConfig;
import ai.garvevel.navigation.ui.NavigationView;
import ai.garvevel.navigation.ui.OnNavigationReadyCallback;
import ai.garvevel.navigation.ui.RouteCache;
import ai.garvevel.navigation.ui.listeners.NavigationListener;
import ai.garvevel.navigation.ui.listeners.RouteListener;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This screen uses the public navigation view and route API to replay a recorded location CSV.
 */
public final class CSVReplayNavigationActivity extends AppCompatActivity
    implements OnNavigationReadyCallback, NavigationListener, RouteListener {

  /**
   * File path of the location CSV. It is read only when no non-blank session ID extra is present.
   */
  public static final String EXTRA_LOCATION_CSV_PATH =
      "ai.garvevel.navigation.debug.extra.LOCATION_CSV_PATH";
  /**
   * Replay speed multiplier handed to the engine. When the extra is absent it is 1.0.
   */
  public static final String EXTRA_REPLAY_SPEED =
      "ai.garvevel.navigation.debug.extra.REPLAY_SPEED";

  /**
   * Main-looper handler that drives the updateStatus loop. All its posted callbacks are removed in
   * onDestroy.
   */
  private final Handler statusHandler = new Handler(Looper.getMainLooper());

  private NavigationView navigationView;
  private View loadingView;
  private TextView replayStatus;
  /**
   * Owned by this activity and stopped in onDestroy. It stays null if construction fails, which
   * maybeStartNavigation and refreshStatus both check.
   */
  private CSVReplayLocationEngine replayEngine;
  @Nullable private DirectionsRoute replayRoute;
  /**
   * Never null, but it stays empty when the cache returns no list. In that case
   * maybeStartNavigation falls back to a one-element list holding replayRoute.
   */
  private List<DirectionsRoute> replayRoutes = new ArrayList<>();
  private boolean navigationReady;
  /**
   * Guards against a second startNavigation, since both the readiness callback and the route
   * response call maybeStartNavigation.
   */
  private boolean navigationStarted;
  /**
   * Bumped by each route request, by showInitializationError and by onDestroy. For example, a
   * request captures 1 and an error then raises the counter to 2, so a late response carrying 1 is
   * ignored.
   */
  private long routeRequestGeneration;

  // A session ID rebuilds the route from the recorded session files; otherwise the location CSV
  // is replayed along the cached route.
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.debug_activity_csv_replay_navigation);

    navigationView = findViewById(R.id.debug_csv_navigation_view);
    loadingView = findViewById(R.id.debug_csv_replay_loading);
    navigationView.onCreate(savedInstanceState);

    // With no extras at all, the session ID and path are both null. prepareCachedReplay then
    // reports the missing location and closes the screen.
    Bundle extras = getIntent().getExtras();
    String sessionId = extras == null ? null
        : extras.getString("ai.garvevel.navigation.debug.extra.CSV_SESSION_ID");
    String path = extras == null ? null : extras.getString(EXTRA_LOCATION_CSV_PATH);
    double speed = extras == null ? 1.0 : extras.getDouble(EXTRA_REPLAY_SPEED, 1.0);
    // A session ID that is only whitespace counts as absent and falls back to the cached replay.
    if (sessionId != null && !sessionId.trim().isEmpty()) {
      prepareSessionReplay(sessionId, speed);
    } else {
      prepareCachedReplay(path, speed);
    }
  }

  // Replays the location CSV along the routes stored in RouteCache.
  private void prepareCachedReplay(@Nullable String path, double speed) {
    if (path == null || path.trim().isEmpty()) {
      showInitializationError(getString(R.string.debug_csv_replay_missing_location));
      return;
    }

    // The engine is built before the route lookup. A constructor exception closes the screen with
    // its message, or with the generic text if that message is blank.
    try {
      replayEngine = new CSVReplayLocationEngine(new File(path), speed);
    } catch (Exception error) {
      showInitializationError(error.getMessage());
      return;
    }
    replayRoute = RouteCache.getInstance().getPrimaryRoute();
    List<DirectionsRoute> cachedRoutes = RouteCache.getInstance().getRoutes();
    if (cachedRoutes != null) {
      replayRoutes = new ArrayList<>(cachedRoutes);
    }
    // The engine already exists at this point. Finishing here still lets onDestroy stop it.
    if (replayRoute == null) {
      showInitializationError(getString(R.string.debug_csv_replay_route_missing));
      return;
    }
    // The route is already set, so the later onNavigationReady callback alone is enough to start
    // navigation.
    navigationView.initialize(this);
  }

  // Finds the route data and location update files written for the session.
  private void prepareSessionReplay(@NonNull String sessionId, double speed) {
    // The logger is initialized with the application context before it is asked for session files.
    NbLogger.initialize(getApplicationContext());
    File routeDataFile = null;
    File locationUpdatesFile = null;
    // Files are picked by name suffix. If several match the same suffix, the last one in the
    // returned order is kept.
    for (File file : NbLogger.getInstance().getCSVSessionFiles(sessionId)) {
      if (file.getName().endsWith("_route_data.csv")) {
        routeDataFile = file;
      } else if (file.getName().endsWith("_location_updates.csv")) {
        locationUpdatesFile = file;
      }
    }
    if (routeDataFile == null || locationUpdatesFile == null) {
      showInitializationError(getString(R.string.debug_csv_replay_incomplete_session));
      return;
    }
    try {
      replayEngine = new CSVReplayLocationEngine(locationUpdatesFile, speed);
      // If reading the route data throws, the view is never initialized and the screen closes with
      // the exception message.
      CsvRouteData routeData = CsvRouteData.read(routeDataFile);
      navigationView.initialize(this);
      // The route response and view readiness may arrive in either order; maybeStartNavigation
      // waits for both.
      fetchRoute(routeData);
    } catch (Exception error) {
      showInitializationError(error.getMessage());
    }
  }

  // Requests the recorded route again, from the recorded geometry when present. Responses of
  // outdated requests are ignored.
  private void fetchRoute(@NonNull CsvRouteData data) throws IOException {
    // Pre-increment, so this request's value is strictly newer than any earlier one. The callbacks
    // compare it with the current counter.
    final long requestGeneration = ++routeRequestGeneration;
    Point origin = data.getOrigin();
    Point destination = data.getDestination();
    // The builder is left unbuilt because the plain fetchRoute takes the builder itself, while the
    // geometry variant takes the built parameters.
    RouteRequestParams.Builder parameters =
        RouteRequestParams.builder()
            .mode(normalizeMode(data.getProfileIdentifier()))
            .option("flexible")
            .geometry("polyline6")
            .alternatives(false)
            .waypoints(data.getIntermediateWaypoints());
    Callback<DirectionsResponse> callback =
        new Callback<DirectionsResponse>() {
          @Override
          public void onResponse(
              @NonNull Call<DirectionsResponse> call, @NonNull Response<DirectionsResponse> response) {
            if (requestGeneration != routeRequestGeneration) return;
            DirectionsResponse body = response.body();
            // A non-successful HTTP status, a null body or an empty route list all close the
            // screen, with the response code in the message.
            if (!response.isSuccessful() || body == null || body.routes().isEmpty()) {
              showInitializationError(
                  getString(R.string.debug_csv_replay_route_failed_code, response.code()));
              return;
            }
            // The first route becomes primary. All routes are also written to RouteCache, which
            // onDestroy clears when the activity is finishing.
            replayRoute = body.routes().get(0);
            replayRoutes = new ArrayList<>(body.routes());
            RouteCache.getInstance().setRoutes(replayRoutes, replayRoute);
            maybeStartNavigation();
          }

          @Override
          public void onFailure(@NonNull Call<DirectionsResponse> call, @NonNull Throwable error) {
            // Failures of superseded requests are dropped silently.
            if (requestGeneration == routeRequestGeneration) {
              showInitializationError(error.getMessage());
            }
          }
        };
    // An empty recorded geometry selects the plain origin and destination request.
    if (!data.getRouteGeometry().isEmpty()) {
      NBNavigation.fetchRouteWithGeometry(
          data.getRouteGeometry(), "polyline6", origin, destination, parameters.build(), callback);
    } else {
      NBNavigation.fetchRoute(origin, destination, parameters, callback);
    }
  }

  @NonNull
  private String normalizeMode(@Nullable String profile) {
    // Only these three profiles pass through. Null or any other value, for example "walking",
    // becomes "car".
    if ("truck".equals(profile) || "bike".equals(profile) || "motorcycle".equals(profile)) {
      return profile;
    }
    return "car";
  }

  // Starts navigation once the view is ready and a route is available.
  private void maybeStartNavigation() {
    DirectionsRoute route = replayRoute;
    // Returns early until the view is ready, a route exists and the engine was built. The second
    // of the two callers to arrive passes this check, and navigationStarted makes the start happen
    // once.
    if (navigationStarted || !navigationReady || route == null || replayEngine == null) {
      return;
    }
    navigationStarted = true;
    loadingView.setVisibility(View.GONE);
    List<DirectionsRoute> routes = replayRoutes;
    if (routes.isEmpty()) {
      routes = new ArrayList<>();
      routes.add(route);
    }
    // Off-route detection and enhanced reroute are turned off, as is allowRerouteFrom, so recorded
    // positions that stray from the route never replace it.
    NavEngineConfig navEngineConfig = NavEngineConfig.builder()
            .enableOffRouteDetection(false)
            .isEnhancedReroute(false)
            .build();
    NavViewConfig config =
        NavViewConfig.builder()
            .route(route)
            .routes(routes)
            .navConfig(navEngineConfig)
            // Locations come from the replay engine instead of route simulation.
            .shouldSimulateRoute(false)
            .locationEngine(replayEngine)
            .navigationListener(this)
            .routeListener(this)
            .build();

    navigationView.startNavigation(config);
    addReplayControls();
    // Starts the status loop: refresh at once, then every 500 ms.
    statusHandler.post(updateStatus);
  }

  // Shows the error and closes the screen.
  private void showInitializationError(@Nullable String message) {
    // Raises the counter so any in-flight route response is ignored after the screen closes.
    routeRequestGeneration++;
    String safeMessage =
        message == null || message.trim().isEmpty()
            ? getString(R.string.debug_csv_replay_invalid_location)
            : message;
    Toast.makeText(this, safeMessage, Toast.LENGTH_LONG).show();
    finish();
  }

  @Override
  public void onNavigationReady(boolean isRunning) {
    navigationReady = true;
    maybeStartNavigation();
  }

  @SuppressLint("SetTextI18n")
  private void addReplayControls() {
    // The status label doubles as a pause toggle. Tapping it calls togglePaused and refreshes the
    // text at once instead of waiting for the next tick.
    replayStatus = new TextView(this);
    replayStatus.setWidth(UiUtils.dp2Px(this, 104));
    replayStatus.setHeight(UiUtils.dp2Px(this, 56));
    replayStatus.setBackgroundResource(R.drawable.debug_shape_round_28);
    replayStatus.setGravity(Gravity.CENTER);
    replayStatus.setOnClickListener(
        view -> {
          replayEngine.togglePaused();
          refreshStatus();
        });
    // Bottom offsets of 142, 80 and 16 dp stack the status label above the faster button, which
    // sits above the slower one.
    navigationView.addView(replayStatus, controlParams(142));
    FloatingActionButton forward = new FloatingActionButton(this);
    forward.setImageResource(android.R.drawable.arrow_up_float);
    forward.setContentDescription(getString(R.string.debug_csv_replay_faster));
    forward.setOnClickListener(
        view -> {
          replayEngine.forward();
          refreshStatus();
        });
    navigationView.addView(forward, controlParams(80));
    FloatingActionButton backward = new FloatingActionButton(this);
    backward.setImageResource(android.R.drawable.arrow_down_float);
    backward.setContentDescription(getString(R.string.debug_csv_replay_slower));
    backward.setOnClickListener(
        view -> {
          replayEngine.down();
          refreshStatus();
        });
    navigationView.addView(backward, controlParams(16));
    refreshStatus();
  }

  // Place playback controls to the right and above the summary card.
  private CoordinatorLayout.LayoutParams controlParams(int bottomDp) {
    CoordinatorLayout.LayoutParams params =
        new CoordinatorLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.BOTTOM | Gravity.END;
    // The bottom margin is the summary bottom sheet height plus UiUtils.dp2Px of the offset, so
    // every control clears the sheet by its own amount. The end margin uses the same conversion of
    // 16.
    params.setMargins(0, 0, UiUtils.dp2Px(this, 16),
        getResources().getDimensionPixelSize(R.dimen.summary_bottomsheet_height)
            + UiUtils.dp2Px(this, bottomDp));
    return params;
  }

  // Shows the replay speed and the current record position.
  @SuppressLint("SetTextI18n")
  private void refreshStatus() {
    // Ticks can run before the controls exist, and engine setup can fail, so both must be checked.
    if (replayStatus == null || replayEngine == null) {
      return;
    }
    // For a speed of 1.5 at record 42 of 300, the label shows "×1.5" above "42/300". Locale.US
    // keeps the decimal point a dot.
    replayStatus.setText(
        String.format(Locale.US, "×%.1f\n%d/%d",
            replayEngine.getSpeedMultiplier(),
            replayEngine.getCurrentIndex(),
            replayEngine.getRecordCount()));
  }

  private final Runnable updateStatus =
      new Runnable() {
        @Override
        public void run() {
          refreshStatus();
          // The loop reschedules itself and stops only when onDestroy removes the handler's
          // callbacks.
          statusHandler.postDelayed(this, 500L);
        }
      };

  @Override
  public void onCancelNavigation() {
    // Closing here means isFinishing is true in onDestroy, so RouteCache is cleared.
    finish();
  }

  @Override
  public void onNavigationFinished() {
    finish();
  }

  @Override
  public void onNavigationRunning() {}

  @Override
  public boolean allowRerouteFrom(Location offRoutePoint) {
    // Reroutes are refused so the replay stays on the requested route.
    return false;
  }

  @Override
  public void onOffRoute(Point offRoutePoint) {}

  @Override
  public void onRerouteAlong(DirectionsRoute directionsRoute) {}

  @Override
  public void onFailedReroute(String errorMessage) {}

  @Override
  public void onArrival(NavProgress navProgress, int waypointIndex) {}

  @Override
  public void onUserInTunnel(boolean isInTunnel) {}

  @Override
  public boolean shouldShowArriveDialog(NavProgress navProgress, int waypointIndex) {
    // No arrival dialog is requested, so reaching the destination does not interrupt the replay.
    return false;
  }

  @Nullable
  @Override
  public BottomSheetDialog customArriveDialog(NavProgress navProgress, int waypointIndex) {
    return null;
  }

  @Override
  public void onStart() {
    super.onStart();
    navigationView.onStart();
  }

  @Override
  public void onResume() {
    super.onResume();
    navigationView.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    navigationView.onPause();
  }

  @Override
  public void onStop() {
    super.onStop();
    navigationView.onStop();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    navigationView.onLowMemory();
  }

  @Override
  public void onBackPressed() {
    if (!navigationView.onBackPressed()) {
      super.onBackPressed();
    }
  }

  @Override
  protected void onSaveInstanceState(@NonNull Bundle outState) {
    // The view writes its state into outState before the activity's own state is saved.
    navigationView.onSaveInstanceState(outState);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    navigationView.onRestoreInstanceState(savedInstanceState);
  }

  // Release the engine and navigation view together.
  @Override
  protected void onDestroy() {
    // Invalidates any route request still in flight so its callback does nothing after destroy.
    routeRequestGeneration++;
    statusHandler.removeCallbacksAndMessages(null);
    if (replayEngine != null) {
      replayEngine.stop();
    }
    // The null check guards against a destroy that comes before the view was looked up.
    if (navigationView != null) {
      navigationView.onDestroy();
    }
    // The cache is cleared only on a real finish. On recreation, such as a configuration change,
    // the new instance's cached replay can read the routes again.
    if (isFinishing()) {
      RouteCache.getInstance().clear();
    }
    super.onDestroy();
  }
}
