/*
 * Debug screen that replays a recorded drive from two CSV files: a route file and a location file.
 * The files come either from the document picker or from a session logged by NbLogger. The route
 * file's origin, destination, waypoints and optional geometry are sent to the directions service.
 * The location file is only parsed to count its rows. The fields route, routeData, locationFile
 * and locationCount hold the current selection, and updateUi enables Start only when a route has
 * arrived and the location file is non-empty. Start passes the route, the location file path and
 * the chosen speed to DebugNavigationLauncher.
 */
package ai.garvevel.navigation.debug.ui;

import ai.garvevel.kits.directions.models.DirectionsResponse;
import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.camera.CameraPosition;
import ai.garvevel.maps.geometry.LatLng;
import ai.garvevel.navigation.core.offroute.NbLogger;
import ai.garvevel.navigation.debug.R;
import ai.garvevel.navigation.debug.csv.CsvLocationData;
import ai.garvevel.navigation.debug.csv.CsvRouteData;
import ai.garvevel.navigation.debug.utils.DebugNavigationLauncher;
import ai.garvevel.navigation.ui.NBNavigation;
import ai.garvevel.navigation.ui.NavLauncherConfig;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class CSVReplayActivity extends AppCompatActivity {
  private static final String TAG = "CSVReplayActivity";
  /**
   * The two request codes tell onActivityResult which picker returned, so it can choose the cache
   * file name and the loader.
   */
  private static final int PICK_ROUTE_CSV = 1001;
  private static final int PICK_LOCATION_CSV = 1002;

  private TextView statusText;
  private TextView routeText;
  private TextView locationText;
  private Button startButton;
  private Button speedButton;

  @Nullable private File locationFile;
  @Nullable private CsvRouteData routeData;
  @Nullable private DirectionsRoute route;
  private int locationCount;
  private double replaySpeed = 1.0d;
  /**
   * Counter of route requests. Each request captures its own value, and a callback whose value no
   * longer matches returns without touching state, so only the newest CSV's route can be stored.
   */
  private long routeRequestGeneration;
  /**
   * Set only from the launch intent, and cleared by startReplayIfRequested the first time it
   * actually starts a replay.
   */
  private boolean autoStartRequested;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.debug_activity_csv_replay);

    statusText = findViewById(R.id.debug_csv_status);
    routeText = findViewById(R.id.debug_csv_route_file);
    locationText = findViewById(R.id.debug_csv_location_file);
    startButton = findViewById(R.id.debug_csv_start);
    speedButton = findViewById(R.id.debug_csv_speed);

    findViewById(R.id.debug_csv_back).setOnClickListener(view -> finish());
    findViewById(R.id.debug_csv_local_session).setOnClickListener(view -> showLocalSessions());
    findViewById(R.id.debug_csv_pick_route).setOnClickListener(view -> pickCsv(PICK_ROUTE_CSV));
    findViewById(R.id.debug_csv_pick_location).setOnClickListener(view -> pickCsv(PICK_LOCATION_CSV));
    speedButton.setOnClickListener(view -> showSpeedOptions());
    startButton.setOnClickListener(view -> startReplay());
    updateUi();

    // A non-blank session id in the launch intent loads that logged session at once. The
    // auto-start flag is read only in that case.
    String requestedSessionId = getIntent().getStringExtra(
      "ai.garvevel.navigation.debug.extra.CSV_SESSION_ID"
    );
    if (requestedSessionId != null && !requestedSessionId.trim().isEmpty()) {
      autoStartRequested =
        getIntent().getBooleanExtra("ai.garvevel.navigation.debug.extra.AUTO_START", false);
      NbLogger.initialize(getApplicationContext());
      loadLocalSession(requestedSessionId);
    }
  }

  private void showLocalSessions() {
    NbLogger.initialize(getApplicationContext());
    // NbLogger must be initialized before getInstance. The ids are copied into a new list so they
    // can be sorted in descending string order.
    final List<String> sessions = new ArrayList<>(NbLogger.getInstance().getAllCSVSessions());
    sessions.sort(Collections.reverseOrder());
    if (sessions.isEmpty()) {
      Toast.makeText(this, R.string.debug_csv_replay_no_sessions, Toast.LENGTH_LONG).show();
      return;
    }

    final String[] labels = sessions.toArray(new String[0]);
    new AlertDialog.Builder(this)
      .setTitle(R.string.debug_csv_replay_choose_session)
      .setItems(labels, (dialog, which) -> loadLocalSession(sessions.get(which)))
      .setNegativeButton(android.R.string.cancel, null)
      .show();
  }

  private void loadLocalSession(@NonNull String sessionId) {
    File localRouteFile = null;
    File localLocationFile = null;
    // Files are matched by name suffix. If several files share a suffix, the last one returned
    // wins.
    for (File file : NbLogger.getInstance().getCSVSessionFiles(sessionId)) {
      if (file.getName().endsWith("_route_data.csv")) {
        localRouteFile = file;
      } else if (file.getName().endsWith("_location_updates.csv")) {
        localLocationFile = file;
      }
    }
    // Both files are required; with either one missing, nothing is loaded and the current
    // selection is kept.
    if (localRouteFile == null || localLocationFile == null) {
      Toast.makeText(this, R.string.debug_csv_replay_incomplete_session, Toast.LENGTH_LONG).show();
      return;
    }

    // The location file is loaded first and synchronously, so locationFile is already set when the
    // route callback calls startReplayIfRequested.
    loadLocationFile(localLocationFile);
    loadRouteFile(localRouteFile);
  }

  private void pickCsv(int requestCode) {
    final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("text/*");
    startActivityForResult(intent, requestCode);
  }

  @Override
  protected void onActivityResult(
    int requestCode,
    int resultCode,
    @Nullable Intent data
  ) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode != RESULT_OK || data == null || data.getData() == null) {
      return;
    }

    try {
      // The picked document is copied into the app cache so it can be read as a plain File. Any
      // request code other than the route code is named as a location file.
      final File cachedFile =
        copyToReplayCache(
          data.getData(),
          requestCode == PICK_ROUTE_CSV ? "route_data.csv" : "location_updates.csv"
        );
      if (requestCode == PICK_ROUTE_CSV) {
        loadRouteFile(cachedFile);
      } else if (requestCode == PICK_LOCATION_CSV) {
        loadLocationFile(cachedFile);
      }
    } catch (IOException error) {
      showError(error.getMessage());
    }
  }

  private void loadRouteFile(@NonNull final File file) {
    // Bumping the generation and clearing route here drops any route still in flight for the
    // previous file, even if reading this file then fails.
    routeRequestGeneration++;
    route = null;
    try {
      routeData = CsvRouteData.read(file);
      routeText.setText(file.getName());
      fetchRoute(routeData);
    } catch (Exception error) {
      routeData = null;
      routeText.setText(R.string.debug_csv_replay_not_selected);
      showError(error.getMessage());
      updateUi();
    }
  }

  private void loadLocationFile(@NonNull File file) {
    try {
      // The whole file is parsed only to count rows. An empty file is turned into an IOException
      // so it goes through the same reset path as a parse error.
      final int locations = CsvLocationData.read(file).size();
      if (locations == 0) {
        throw new IOException(getString(R.string.debug_csv_replay_no_locations));
      }
      locationFile = file;
      locationCount = locations;
      locationText.setText(
        getString(R.string.debug_csv_replay_location_summary, file.getName(), locations)
      );
      statusText.setText(R.string.debug_csv_replay_location_loaded);
    } catch (Exception error) {
      locationFile = null;
      locationCount = 0;
      locationText.setText(R.string.debug_csv_replay_not_selected);
      showError(error.getMessage());
    }
    // Runs on both the success and the failure path, so the Start button always matches the new
    // state.
    updateUi();
  }

  private void fetchRoute(@NonNull final CsvRouteData data) throws IOException {
    // The generation is incremented again here, so every fetch gets a value no earlier callback
    // can match.
    final long generation = ++routeRequestGeneration;
    final Point origin = data.getOrigin();
    final Point destination = data.getDestination();
    final RouteRequestParams.Builder options =
      RouteRequestParams.builder()
        .mode(normalizeMode(data.getProfileIdentifier()))
        .option("flexible")
        .geometry("polyline6")
        .alternatives(false)
        .waypoints(data.getIntermediateWaypoints());

    statusText.setText(R.string.debug_csv_replay_fetching_route);
    // Start stays disabled while a request is pending. It is re-enabled only through updateUi in a
    // callback that passes the generation check.
    startButton.setEnabled(false);

    final Callback<DirectionsResponse> callback = new Callback<DirectionsResponse>() {
      @Override
      public void onResponse(
        @NonNull Call<DirectionsResponse> call,
        @NonNull Response<DirectionsResponse> response
      ) {
        if (generation != routeRequestGeneration) {
          return;
        }
        final DirectionsResponse body = response.body();
        // A non-2xx reply, an empty body or an empty route list are all treated as failure and
        // reported with the HTTP status code. Only the first route is kept.
        if (!response.isSuccessful() || body == null || body.routes().isEmpty()) {
          route = null;
          showError(
            getString(R.string.debug_csv_replay_route_failed_code, response.code())
          );
        } else {
          route = body.routes().get(0);
          // Distance and duration are scaled for display. For example, 12500 and 900 become 12.5
          // and 15.0.
          statusText.setText(
            getString(
              R.string.debug_csv_replay_route_loaded,
              route.distance() / 1000.0d,
              route.duration() / 60.0d
            )
          );
        }
        updateUi();
        startReplayIfRequested();
      }

      @Override
      public void onFailure(
        @NonNull Call<DirectionsResponse> call,
        @NonNull Throwable error
      ) {
        // A transport failure clears the route but does not call startReplayIfRequested, so a
        // pending auto-start stays armed for a later response.
        if (generation != routeRequestGeneration) {
          return;
        }
        route = null;
        showError(error.getMessage());
        updateUi();
      }
    };

    // When the CSV carries an encoded geometry, it is sent as polyline6 with the built params.
    // Otherwise a plain origin-to-destination request gets the builder itself.
    if (!data.getRouteGeometry().isEmpty()) {
      NBNavigation.fetchRouteWithGeometry(
        data.getRouteGeometry(),
        "polyline6",
        origin,
        destination,
        options.build(),
        callback
      );
    } else {
      NBNavigation.fetchRoute(origin, destination, options, callback);
    }
  }

  private void startReplayIfRequested() {
    // All three selections must be present. This lets a route response that arrives before the
    // location file exists leave the request pending.
    if (!autoStartRequested || route == null || locationFile == null || routeData == null) {
      return;
    }
    autoStartRequested = false;
    startReplay();
  }

  /**
   * Only truck, bike and motorcycle pass through. Any other profile, including null or "walk",
   * becomes "car".
   */
  private String normalizeMode(String profile) {
    if ("truck".equals(profile) || "bike".equals(profile) || "motorcycle".equals(profile)) {
      return profile;
    }
    return "car";
  }

  private void showSpeedOptions() {
    // The labels and values arrays are parallel, and the dialog's index selects from both. If no
    // choice is made, replaySpeed keeps its default of 1.0.
    final String[] labels = new String[] { "0.5×", "1×", "2×", "5×", "10×" };
    final double[] values = new double[] { 0.5d, 1.0d, 2.0d, 5.0d, 10.0d };
    new AlertDialog.Builder(this)
      .setTitle(R.string.debug_csv_replay_speed)
      .setItems(labels, (dialog, which) -> {
        replaySpeed = values[which];
        speedButton.setText(
          getString(R.string.debug_csv_replay_speed_value, replaySpeed)
        );
      })
      .show();
  }

  private void startReplay() {
    // The fields are copied to locals so that the null checks and the launch use one consistent
    // snapshot.
    final DirectionsRoute selectedRoute = route;
    final File selectedLocationFile = locationFile;
    final CsvRouteData selectedRouteData = routeData;
    if (selectedRoute == null
      || selectedLocationFile == null
      || selectedRouteData == null
    ) {
      Toast.makeText(this, R.string.debug_csv_replay_select_files, Toast.LENGTH_LONG).show();
      return;
    }

    // Route simulation and enhanced reroute are turned off, so position comes from the replayed
    // CSV locations rather than from the route itself.
    final NavLauncherConfig.Builder config = NavLauncherConfig.builder(selectedRoute)
      .shouldSimulateRoute(false)
      .isEnhancedReroute(false)
      .locationLayerRenderMode(8);

    try {
      final Point origin = selectedRouteData.getOrigin();
      // The map camera opens on the CSV origin at zoom 16.
      final CameraPosition cameraPosition = new CameraPosition.Builder()
        .target(new LatLng(origin.latitude(), origin.longitude()))
        .zoom(16d)
        .build();
      config.initialMapCameraPosition(cameraPosition);
    } catch (IOException ignored) {
      // A valid route response already proved the origin coordinates can be parsed.
    }

    DebugNavigationLauncher.startCSVReplay(
      this,
      config.build(),
      selectedLocationFile.getAbsolutePath(),
      replaySpeed
    );
  }

  private File copyToReplayCache(Uri uri, @NonNull String fileName) throws IOException {
    final File parent = new File(getCacheDir(), "nb-csv-replay");
    // The directory is created only if it does not exist yet, and a failed mkdirs is reported as
    // an IOException.
    if (!parent.exists() && !parent.mkdirs()) {
      throw new IOException("Cannot create CSV replay cache directory");
    }
    // A millisecond timestamp prefix keeps repeated picks of the same kind from overwriting one
    // another in the cache.
    final File outputFile = new File(parent, System.currentTimeMillis() + "_" + fileName);
    // Try-with-resources closes both streams even when the copy throws.
    try (
      InputStream input = getContentResolver().openInputStream(uri);
      FileOutputStream output = new FileOutputStream(outputFile)
    ) {
      if (input == null) {
        throw new IOException("Cannot open selected CSV file");
      }
      byte[] buffer = new byte[8192];
      int length;
      // The data is copied in 8 KB chunks until read returns -1 at end of stream.
      while ((length = input.read(buffer)) != -1) {
        output.write(buffer, 0, length);
      }
    }
    return outputFile;
  }

  private void showError(@Nullable String message) {
    // A null or blank message is replaced with the generic unknown-error text. The resulting text
    // is logged, shown in the status line and toasted.
    final String safeMessage =
      message == null || message.trim().isEmpty()
        ? getString(R.string.debug_csv_replay_unknown_error)
        : message;
    Log.e(TAG, safeMessage);
    statusText.setText(getString(R.string.debug_csv_replay_error, safeMessage));
    Toast.makeText(this, safeMessage, Toast.LENGTH_LONG).show();
  }

  private void updateUi() {
    // A location file with a count of zero cannot satisfy this check, even if a route is loaded.
    startButton.setEnabled(route != null && locationFile != null && locationCount > 0);
  }
}
