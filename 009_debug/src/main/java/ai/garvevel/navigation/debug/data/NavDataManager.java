/*
 * Records navigation sessions for debugging into MMKV stores and report files, and reads them back
 * to list, replay, import and delete them. startRoute names a session from the current time.
 * appendNavRouterData stores the first route and each later reroute under that name, while
 * appendLocation, saveGNSSLocation and appendReplayReport add samples and events as long as the
 * static currentNavigation is set. initViewModel attaches shared debug observers to the navigation
 * view model and onNavigationFinish detaches them, both only while isRecordNavigation is true.
 * init must run first, because it keeps the Application and initializes MMKV before any store is
 * opened. importRecord fills the same stores, plus per-record reroute stores, from a downloaded
 * JSON file.
 */
package ai.garvevel.navigation.debug.data;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.core.deubg.DebugTools;
import ai.garvevel.navigation.core.utils.LocaleUtils;
import ai.garvevel.navigation.debug.interceptor.DebugGNSSLocationObserver;
import ai.garvevel.navigation.debug.interceptor.DebugNavRouteObserver;
import ai.garvevel.navigation.debug.interceptor.DebugRawLocationForMarkerObserver;
import ai.garvevel.navigation.debug.interceptor.DebugRawLocationObserver;
import ai.garvevel.navigation.debug.interceptor.DebugSnapLocationObserver;
import ai.garvevel.navigation.debug.model.BaseEvent;
import ai.garvevel.navigation.debug.model.ReplayRawLocationEventModel;
import ai.garvevel.navigation.debug.upload.UploadFile;
import ai.garvevel.navigation.debug.utils.FileUtils;
import ai.garvevel.navigation.debug.utils.HttpUtils;
import ai.garvevel.navigation.debug.utils.ImportDataFixUtils;
import ai.garvevel.navigation.ui.NavigationView;
import ai.garvevel.navigation.ui.NavigationViewModel;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.cloud.storage.Blob;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * All members are static, so the session fields below are shared across the process and every
 * caller reads and writes the same recording state.
 */
public class NavDataManager {

  /**
   * Store ID whose keys are record names (a session's "<start>_0" or an imported file name) and
   * whose values are the first route's JSON; getNavDebugList lists these keys and getRouteData
   * reads them.
   */
  public static final String KEY_NAV_LIST = "key_nav_list";
  /**
   * Store ID mapping a record name to its upload state; uploadRecordSuccess writes 1 and absent
   * names have no entry.
   */
  private static final String KEY_NVA_LIST_STATE = "key_nav_list_state";
  /**
   * Store ID mapping a record name to 0 (unread) or 1 (read).
   */
  private static final String KEY_NVA_READ_STATE = "key_nav_read_state";

  /**
   * Store ID whose keys, and values, are the names of imported records; deleteRecord uses it to
   * decide whether per-record reroute stores must be cleared.
   */
  private static final String KEY_NAV_IMPORT_LIST = "key_nav_import_list";

  /**
   * Appended to an imported record name to form the store of reroute responses, keyed by the
   * reroute's index as a string.
   */
  public static final String KEY_NAV_IMPORT_REROUTE_LIST_SUFFIX = "_ireroute";

  /**
   * Appended to an imported record name to form the store of response time minus request time per
   * reroute index, written by importRecord.
   */
  public static final String KEY_NAV_IMPORT_REROUTE_REQUEST_TIME_LIST_SUFFIX =
      "_ireroute_request_time";

  /**
   * Appended to an imported record name to form the store of "latitude,longitude" strings, keyed
   * by the request's position in the imported array.
   */
  public static final String KEY_NAV_IMPORT_REROUTE_COORDINATE_SUFFIX = "_ireroute_coordinate";

  /**
   * Appended directly, with no extra underscore, to the session or record name; saveGNSSLocation
   * and importRecord both write to that store.
   */
  public static final String KEY_NAV_GNSS_LOCATION = "_gnss_location";

  /**
   * Once KEY_NAV_LIST holds this many keys, appendNavRouterData removes one key per call.
   */
  public static final int MAX_NAV_CACHE = 100;
  /**
   * Empty until startRoute runs; while empty, appendLocation, saveGNSSLocation and
   * appendReplayReport write nothing.
   */
  public static String currentNavigation = "";
  /**
   * -1 after startRoute and incremented by each appendNavRouterData, so 0 marks the initial route
   * and 1, 2, … mark reroutes; appendLocation uses it to pick the location store.
   */
  public static int currentNavigationIndex = -1;
  /**
   * Taken from the monotonic elapsedRealtime clock, so it cannot be compared with wall-clock times
   * such as getExtraConfig's startTime.
   */
  public static long startNavigationTime = 0;
  /**
   * Gate for every recording path; set by init and refreshed from DebugTools on each
   * appendNavRouterData.
   */
  public static boolean isRecordNavigation = false;

  public static Application application;

  /**
   * Set by init to the app-private "locationData" folder, with a trailing slash so file names can
   * be appended directly.
   */
  public static String reportFilePath = "";

  /**
   * When non-empty, appendReplayReport attaches this to the data of type 1 and type 4 events,
   * together with its parsed request structure.
   */
  public static String lastCurl = "";

  /**
   * Must run before any other method, because the other methods open MMKV stores or use
   * application.
   */
  public static void init(Application application) {
    NavDataManager.application = application;
    reportFilePath = application.getFilesDir().getAbsolutePath() + "/locationData/";
    // MMKV must be initialized before any mmkvWithID or defaultMMKV call.
    MMKV.initialize(application);
    changeRecordNavigationState(DebugTools.isRecordNavigation(application));
  }

  /**
   * Each observer is a single shared instance, so initViewModel resets and re-registers the same
   * objects and onNavigationFinish can remove them by reference.
   */
  private static final DebugNavRouteObserver debugNavRouteObserver = new DebugNavRouteObserver();
  private static final DebugRawLocationObserver debugRawLocationObserver =
      new DebugRawLocationObserver();
  private static final DebugSnapLocationObserver debugSnapLocationObserver =
      new DebugSnapLocationObserver();
  private static final DebugGNSSLocationObserver debugGnssObserver = new DebugGNSSLocationObserver();

  /**
   * Uses observeForever, so the observers are not tied to the activity lifecycle and stay attached
   * until onNavigationFinish removes them.
   */
  public static void initViewModel(AppCompatActivity activity) {
    try {
      // The provider is scoped to the activity, so this returns the same NavigationViewModel
      // instance the navigation UI uses in that activity.
      NavigationViewModel mNavigationViewModel =
          new ViewModelProvider(
                  activity,
                  ViewModelProvider.AndroidViewModelFactory.getInstance(activity.getApplication()))
              .get(NavigationViewModel.class);
      // Nothing is attached when recording is off; onNavigationFinish checks the same flag, so
      // removal happens only if the flag is still true at finish.
      if (isRecordNavigation) {
        debugNavRouteObserver.resetData();
        mNavigationViewModel.initRoute.observeForever(debugNavRouteObserver);

        debugRawLocationObserver.resetData();
        mNavigationViewModel.rawLocationLiveData.observeForever(debugRawLocationObserver);

        debugSnapLocationObserver.resetData();
        mNavigationViewModel.navigationLocation.observeForever(debugSnapLocationObserver);

        // The GNSS observer is reset after registration, unlike the three above, which are reset
        // before it.
        mNavigationViewModel.gnssLocationMutableLiveData.observeForever(debugGnssObserver);
        debugGnssObserver.resetData();
      }
    } catch (ClassCastException exception) {
      throw new ClassCastException(
          "Please ensure that the provided Context is a valid FragmentActivity");
    }
  }

  /**
   * Detaches the four shared observers added by initViewModel from the activity's view model.
   */
  public static void onNavigationFinish(AppCompatActivity activity) {
    try {
      if (isRecordNavigation) {
        NavigationViewModel mNavigationViewModel =
            new ViewModelProvider(
                    activity,
                    ViewModelProvider.AndroidViewModelFactory.getInstance(
                        activity.getApplication()))
                .get(NavigationViewModel.class);
        mNavigationViewModel.initRoute.removeObserver(debugNavRouteObserver);
        mNavigationViewModel
            .rawLocationLiveData
            .removeObserver(debugRawLocationObserver);
        mNavigationViewModel
            .navigationLocation
            .removeObserver(debugSnapLocationObserver);
        mNavigationViewModel.gnssLocationMutableLiveData.removeObserver(debugGnssObserver);
      }
    } catch (ClassCastException exception) {
      throw new ClassCastException(
          "Please ensure that the provided Context is a valid FragmentActivity");
    }
  }

  /**
   * Does nothing unless isPlayRouter is true; otherwise it adds a marker observer for raw
   * locations to the given view.
   */
  public static void initRoutePlayRawLocation(
      AppCompatActivity activity, boolean isPlayRouter, NavigationView navigationView) {
    if (!isPlayRouter) {
      return;
    }
    try {
      NavigationViewModel mNavigationViewModel =
          new ViewModelProvider(
                  activity,
                  ViewModelProvider.AndroidViewModelFactory.getInstance(activity.getApplication()))
              .get(NavigationViewModel.class);

      // Lifecycle-bound observe, so LiveData drops this new observer when the activity is
      // destroyed and no manual removal is needed.
      mNavigationViewModel
          .rawLocationLiveData
          .observe(activity, new DebugRawLocationForMarkerObserver(navigationView));
    } catch (ClassCastException exception) {
      throw new ClassCastException(
          "Please ensure that the provided Context is a valid FragmentActivity");
    }
  }

  /**
   * Only sets the flag; observers already attached or detached are not changed by this call.
   */
  public static void changeRecordNavigationState(boolean isDebug) {
    isRecordNavigation = isDebug;
  }

  /**
   * Stores the location as the next entry of the current route segment; ignored before startRoute.
   */
  public static void appendLocation(Location location) {
    if (TextUtils.isEmpty(currentNavigation)) {
      return;
    }
    // Store ID is the session name plus the route index, e.g. "<start>_0" for the initial route
    // and "<start>_1" after the first reroute.
    MMKV mkv = MMKV.mmkvWithID(currentNavigation + "_" + currentNavigationIndex);
    // The current entry count is the next key: an empty store gets "0", one holding three entries
    // gets "3"; keys stay dense only while no entry is removed.
    long size = mkv.count();
    mkv.encode(String.valueOf(size), location);
  }

  /**
   * Begins a session; must be called before the append methods, which otherwise see an empty
   * currentNavigation.
   */
  public static void startRoute(){
    // The name has one-second resolution, so two starts within the same second reuse the same name
    // and its stores.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
    currentNavigation = dateFormat.format(new Date());
    // Reset to -1 so the first appendNavRouterData raises it to 0 and stores the initial route.
    currentNavigationIndex = -1;
    startNavigationTime = SystemClock.elapsedRealtime();
  }

  /**
   * Writes the getExtraConfig JSON to the current session's type 9 report file, passing false as
   * the append flag; the argument is not read.
   */
  public static void insertNavigationRecordExtraData(long firstLocationTime) {
    if (!isRecordNavigation) {
      return;
    }
    FileUtils.writeForReport(
        FilePathUtils.getSavePath(currentNavigation, 9),getExtraConfig().toString(), false);
  }

  /**
   * Builds a snapshot of the app version and the navigation and location settings; each setting
   * falls back to the default shown when it is not stored.
   */
  private static JsonObject getExtraConfig() {
    String versionName = "";
    try {
      PackageInfo packageInfo =
              application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
      versionName = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Timber.e(e);
    }
    SharedPreferences sharedPreferences =
            application.getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE);
    JsonObject jsonExtra = new JsonObject();
    jsonExtra.addProperty("language", new LocaleUtils().inferDeviceLanguage(application));
    // Wall-clock time when the config is written, not startNavigationTime.
    jsonExtra.addProperty("startTime", System.currentTimeMillis());
    jsonExtra.addProperty("version", versionName);
    jsonExtra.addProperty(
            "routeSimulation", sharedPreferences.getBoolean("navigation_view_simulate_route", false));
    jsonExtra.addProperty(
            "snapToRoute", sharedPreferences.getBoolean("navigation_view_snap_enabled", true));
    jsonExtra.addProperty(
            "offRouteDetection",
            sharedPreferences.getBoolean("navigation_view_off_route_enabled", true));
    jsonExtra.addProperty(
            "deadReckoningRoute", sharedPreferences.getBoolean("key_debug_dead_reckoning_route", true));
    jsonExtra.addProperty(
            "deadReckoningLocation", sharedPreferences.getBoolean("debug_key_dead_reckoning_location", true));
    jsonExtra.addProperty(
            "SpeedCalculateOptimization",
            sharedPreferences.getBoolean("debug_key_dead_reckoning_speed_type", false));
    jsonExtra.addProperty(
            "ReroutingCooldownDistance",
            sharedPreferences.getFloat("navigation_minimum_distance_before_rerouting", 20f));
    jsonExtra.addProperty(
            "ReroutingCooldownDuration",
            sharedPreferences.getLong("navigation_minimum_duration_before_rerouting", 3000));
    jsonExtra.addProperty(
            "StepBearingTolerance",
            sharedPreferences.getFloat("navigation_max_turn_completion_offset", 30f));
    jsonExtra.addProperty(
            "ManeuverRadius", sharedPreferences.getFloat("navigation_maneuver_zone_radius", 40f));
    jsonExtra.addProperty(
            "MaxIntermediateState", sharedPreferences.getInt("navigation_max_intermediate_state", 3));
    jsonExtra.addProperty("DebugTool", sharedPreferences.getBoolean("key_debug_model", false));
    jsonExtra.addProperty(
            "EnableRecording", sharedPreferences.getBoolean("key_debug_navigation_record", false));
    jsonExtra.addProperty(
            "EnableSnapDistanceTracker",
            sharedPreferences.getBoolean("navigation_enable_snap_distance_tracker", false));
    jsonExtra.addProperty(
            "EnableRoadNetworkDetector",
            sharedPreferences.getBoolean("navigation_enable_road_network_detector", false));
    jsonExtra.addProperty(
            "NavCamMaxTilt",
            sharedPreferences.getFloat("navigation_max_nav_camera_tilt_key", 40 /* default */));
    jsonExtra.addProperty(
            "NavCamMinTilt",
            sharedPreferences.getFloat("navigation_min_nav_camera_tilt_key", 5 /* default */));
    jsonExtra.addProperty(
            "NavCamMaxZoom",
            sharedPreferences.getFloat("navigation_max_nav_camera_zoom_key", 18.0f /* default */));
    jsonExtra.addProperty(
            "NavCamMinZoom",
            sharedPreferences.getFloat("navigation_min_nav_camera_zoom_key", 14.5f /* default */));
    // Fixed value, not read from preferences.
    jsonExtra.addProperty("routeLineShapeFormat", "polyline6");
    jsonExtra.addProperty("LocationTimeInterval", sharedPreferences.getInt("key_interval_update", 500));
    jsonExtra.addProperty("LocationFastInterval", sharedPreferences.getInt("key_fast_interval", 500));
    jsonExtra.addProperty("LocationDistanceInterval", sharedPreferences.getInt("key_displacement_update", 0));
    return jsonExtra;
  }

  /**
   * Re-reads the recording setting on every call, so a change in DebugTools takes effect at the
   * next route.
   */
  public static void appendNavRouterData(Context context, DirectionsRoute directionsRoute) {
    changeRecordNavigationState(DebugTools.isRecordNavigation(context));
    if (!isRecordNavigation) {
      return;
    }
    currentNavigationIndex++;
    MMKV mkv = MMKV.mmkvWithID(KEY_NAV_LIST);
    // Example: session "<start>" with index 0 stores the route in KEY_NAV_LIST under "<start>_0",
    // the name that later appears in getNavDebugList.
    if (currentNavigationIndex == 0) {
      mkv.encode(currentNavigation + "_" + currentNavigationIndex, directionsRoute.toJson());
    } else {
      // Reroutes go into a store named by the bare session name, keyed "1", "2", …; getRerouteSize
      // and getRerouteData read that store by stripping "_0".
      MMKV mkvSize = MMKV.mmkvWithID(currentNavigation);
      mkvSize.encode(currentNavigationIndex + "", directionsRoute.toJson());
    }

    // Runs after the write, so the list can reach MAX_NAV_CACHE and then drops a single key; which
    // key comes first depends on the order allKeys returns.
    String[] keys = mkv.allKeys();
    if (keys != null && keys.length >= MAX_NAV_CACHE) {
      mkv.removeValueForKey(keys[0]);
    }
  }

  /**
   * Returns 0 for an empty name or a missing key list.
   */
  public static int getRerouteSize(String navName) {
    if (TextUtils.isEmpty(navName)) {
      return 0;
    }
    // navName must contain "_": "<start>_0" becomes "<start>", the store of reroutes only, so the
    // result counts reroutes and not the initial route.
    MMKV mkv = MMKV.mmkvWithID(navName.substring(0, navName.lastIndexOf("_")));
    String[] keys = mkv.allKeys();
    if (keys != null) {
      return keys.length;
    }
    return 0;
  }

  /**
   * Returns "" when the index has no entry; navName must already be the store name, e.g. the bare
   * session name for reroutes.
   */
  public static String getRerouteData(String navName, int index) {
    MMKV mkv = MMKV.mmkvWithID(navName);
    return mkv.decodeString(String.valueOf(index), "");
  }

  /**
   * Returns record names sorted newest first by their timestamp prefix, then by suffix.
   */
  public static List<String> getNavDebugList() {
    MMKV mkv = MMKV.mmkvWithID(KEY_NAV_LIST);
    String[] keys = mkv.allKeys();
    if (keys == null || keys.length == 0) {
      return new ArrayList<>();
    }
    // Arrays.asList wraps the key array in a fixed-size list, so sorting works in place but
    // callers cannot add or remove items.
    List<String> list = Arrays.asList(keys);
    Collections.sort(
        list,
        new Comparator<String>() {
          // Created per comparator, which is itself created per call, so the date format is not
          // shared across calls.
          final DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);

          @Override
          public int compare(String o1, String o2) {
            try {
              // Suffixes include the underscore and compare as strings, so in this descending
              // order "_9" comes before "_10".
              String o1Last = o1.substring(o1.lastIndexOf("_"));
              String o2Last = o2.substring(o2.lastIndexOf("_"));
              o1 = o1.substring(0, o1.lastIndexOf("_"));
              o2 = o2.substring(0, o2.lastIndexOf("_"));
              // Parsing o2 before o1 reverses the order, putting later timestamps first.
              Date date = dateFormat.parse(o2);
              if (date == null) {
                return 0;
              }
              int result = date.compareTo(dateFormat.parse(o1));
              if (result != 0) {
                return result;
              }
              return o2Last.compareTo(o1Last);
            } catch (ParseException e) {
              e.printStackTrace();
              Timber.e(e);
              return 0;
            }
          }
        });
    return list;
  }

  /**
   * Reads the location saved under the given position, as written by appendLocation or
   * appendLocationForImport.
   */
  public static Location getCurrentLocation(String navName, int index) {
    MMKV mkv = MMKV.mmkvWithID(navName);
    return mkv.decodeParcelable(String.valueOf(index), Location.class);
  }

  /**
   * navName is the full key from getNavDebugList, e.g. "<start>_0" or an imported file name.
   */
  public static String getRouteData(String navName) {
    MMKV mkv = MMKV.mmkvWithID(KEY_NAV_LIST);
    return mkv.decodeString(navName);
  }

  /**
   * One Gson instance reused for every event so appendReplayReport does not build one per call.
   */
  private static final Gson staticGson = new Gson();

  /**
   * Null events, and all events while not recording or before startRoute, are ignored. Events
   * whose JSON exceeds 100000 characters are dropped, not truncated.
   */
  public static void appendReplayReport(BaseEvent baseEvent) {
    if (!isRecordNavigation || TextUtils.isEmpty(currentNavigation) || null == baseEvent) return;

    try {
      // Serialized once; the type checks below edit this string, and the final string is what is
      // written.
      String jsonData = staticGson.toJson(baseEvent);

      if (jsonData.length() > 100000) {
        Timber.w("Event data too large, skipping: " + jsonData.length() + " bytes");
        return;
      }

      // For types 1 and 4 the JSON is re-parsed to add the last curl; on a JSON error jsonData
      // keeps the plain serialization and is still written.
      if (baseEvent.getType() == 1 || baseEvent.getType() == 4) {
        try {
          JSONObject jsonObject = new JSONObject(jsonData);
          JSONObject dataJSONObject = jsonObject.getJSONObject("data");

          if (lastCurl != null && !lastCurl.isEmpty()) {
            dataJSONObject.put("curlParam", lastCurl);
            String jsonStringParams =
                HttpUtils.changeCurlJsonParam(lastCurl);
            // requestStruct is added only when the curl's JSON body can be rebuilt into an object;
            // curlParam is added either way.
            JSONObject jsonParams = HttpUtils.fixRequestJsonString(jsonStringParams);
            if (jsonParams != null) {
              dataJSONObject.put("requestStruct", jsonParams);
            }
          }
          jsonData = jsonObject.toString();
        } catch (org.json.JSONException jsonException) {
          Timber.e(jsonException, "JSON parsing error in appendReplayReport");
        }
      }

      // Example: {"coordinate":{"latitude":1.5,"longitude":2.5},"instruction":…} becomes
      // {"rawLocation":[1.5,2.5],"instruction":…}.
      if (baseEvent.getType() == 6 && jsonData.contains("\"coordinate\":{") && jsonData.contains("\"latitude\":")) {
        jsonData = jsonData.replace("\"coordinate\":{", "\"rawLocation\":[");
        jsonData = jsonData.replace("\"latitude\":", "");
        jsonData = jsonData.replace("\"longitude\":", "");
        // The object is closed as an array only where it is directly followed by the instruction
        // field; each replace acts on every occurrence in the string.
        jsonData = jsonData.replace("},\"instruction\"", "],\"instruction\"");
      }

      // Each event type gets its own file under the current session, and the true flag makes this
      // an append.
      FileUtils.write(
          FilePathUtils.getSavePath(currentNavigation, baseEvent.getType()),
          jsonData,
          true);
    } catch (OutOfMemoryError oom) {
      Timber.e(oom, "Memory error in appendReplayReport, skipping event");
      System.gc();
    } catch (Exception e) {
      Timber.e(e, "Unexpected error in appendReplayReport");
    }
  }

  /**
   * Synchronized on the class, so two exports never run at the same time.
   */
  public static synchronized Blob exportData(String navigationName) throws IOException {
    return DebugFileDataUtils.exportAndReport(application, navigationName);
  }

  /**
   * Appends the event as JSON to the "<session>_gnss_location" store under the next count-based
   * key; ignored before startRoute.
   */
  public static void saveGNSSLocation(ReplayRawLocationEventModel baseEvent) {
    if (TextUtils.isEmpty(currentNavigation)) {
      return;
    }
    MMKV mkv = MMKV.mmkvWithID(currentNavigation + KEY_NAV_GNSS_LOCATION);
    long size = mkv.count();
    Gson gson = new Gson();
    mkv.encode(String.valueOf(size), gson.toJson(baseEvent));
  }

  /**
   * Example: key "\"gnss\":" with file text "[a,b,]" gives "\"gnss\":[a,b]", plus "," when
   * needEndFlag is true; every ",]" in the text is collapsed.
   */
  private static void appendFileToReportFile(String key, String filePath, boolean needEndFlag) {
    String fileContent = FileUtils.readFile(filePath);
    fileContent = key + fileContent;
    fileContent = fileContent.replace(",]", "]");
    if (needEndFlag) {
      fileContent = fileContent + ",";
    }
    FileUtils.writeForReport(filePath, fileContent, true);
  }

  /**
   * Clears only the default MMKV instance; the named stores used in this class have their own IDs
   * and are not touched.
   */
  public static void cleanAll() {
    MMKV.defaultMMKV().clearAll();
  }

  /**
   * Returns early when no records are listed, which also skips the import cleanup and file
   * deletion below.
   */
  public static void deleteRecord(String name) {
    List<String> list = getNavDebugList();
    List<String> importList = getImportRecords();
    if (list == null || list.isEmpty()) {
      return;
    }
    for (String item : list) {
      // Matches by substring and stops at the first hit in newest-first order, so a name contained
      // in several keys removes only one of them.
      if (item != null && item.contains(name)) {
        MMKV.mmkvWithID(KEY_NAV_LIST).remove(item);
        break;
      }
    }

    if (importList != null && importList.contains(name)) {
      MMKV.mmkvWithID(KEY_NAV_IMPORT_LIST).remove(name);
      // clear the reroute data stored with the import
      MMKV.mmkvWithID(name + KEY_NAV_IMPORT_REROUTE_LIST_SUFFIX).clearAll();
      MMKV.mmkvWithID(name + KEY_NAV_IMPORT_REROUTE_COORDINATE_SUFFIX).clearAll();
      MMKV.mmkvWithID(name + KEY_NAV_IMPORT_REROUTE_REQUEST_TIME_LIST_SUFFIX).clearAll();
    }

    // Clears the location store named by the record; the name must contain "_", because its last
    // "_" segment is then stripped to find the debug files.
    MMKV.mmkvWithID(name).clear();
    name = name.substring(0, name.lastIndexOf("_"));
    DebugFileDataUtils.deleteDebugFile(name);
  }

  /**
   * No-op for a null or empty list; each name goes through the single-record delete in turn.
   */
  public static void deleteRecord(List<String> navNameList) {
    if (navNameList == null || navNameList.size() == 0) {
      return;
    }
    for (String navName : navNameList) {
      deleteRecord(navName);
    }
  }

  /**
   * Each listed record maps to 1 once uploadRecordSuccess ran for it; records never uploaded have
   * no entry.
   */
  public static HashMap<String, Integer> getRecordUploadState() {
    MMKV mkv = MMKV.mmkvWithID(KEY_NVA_LIST_STATE);
    String[] keys = mkv.allKeys();
    HashMap<String, Integer> stateMap = new HashMap<>();
    if (keys == null || keys.length == 0) {
      return stateMap;
    }
    for (String key : keys) {
      stateMap.put(key, mkv.decodeInt(key, 0));
    }
    return stateMap;
  }

  public static void uploadRecordSuccess(String navName) {
    MMKV mkv = MMKV.mmkvWithID(KEY_NVA_LIST_STATE);
    mkv.encode(navName, 1);
  }

  /**
   * Each record maps to 0 or 1 as set by the mark methods; unmarked records are absent.
   */
  public static HashMap<String, Integer> getReadState() {
    MMKV mkv = MMKV.mmkvWithID(KEY_NVA_READ_STATE);
    String[] keys = mkv.allKeys();
    HashMap<String, Integer> stateMap = new HashMap<>();
    if (keys == null || keys.length == 0) {
      return stateMap;
    }
    for (String key : keys) {
      stateMap.put(key, mkv.decodeInt(key, 0));
    }
    return stateMap;
  }

  /**
   * importRecord calls this last, so a fully imported record shows as unread.
   */
  public static void markRecordAsUnRead(String navName) {
    MMKV mkv = MMKV.mmkvWithID(KEY_NVA_READ_STATE);
    mkv.encode(navName, 0);
  }

  public static void markRecordAsRead(String navName) {
    MMKV mkv = MMKV.mmkvWithID(KEY_NVA_READ_STATE);
    mkv.encode(navName, 1);
  }

  /**
   * The store is opened before the check, and a null or empty list writes nothing.
   */
  public static void markAllRecordsAsRead(List<String> navNameList) {
    MMKV mkv = MMKV.mmkvWithID(KEY_NVA_READ_STATE);
    if (navNameList == null || navNameList.size() == 0) {
      return;
    }
    for (String navName : navNameList) {
      mkv.encode(navName, 1);
    }
  }

  public static void deleteUploadState(String navName) {
    MMKV mkv = MMKV.mmkvWithID(KEY_NVA_LIST_STATE);
    mkv.remove(navName);
  }

  public static void deleteReadState(String navName) {
    MMKV mkv = MMKV.mmkvWithID(KEY_NVA_READ_STATE);
    mkv.remove(navName);
  }

  public static void downloadRecord(String name) throws IOException {
    UploadFile.downloadGCPFile(application, name);
  }

  /**
   * Reads "<external cache>/<name>" and rebuilds route, locations, reroutes, reroute coordinates,
   * GNSS samples and request times under name; returns silently if the cache dir is unavailable or
   * the file is unreadable.
   */
  public static void importRecord(String name) {
    File file = application.getExternalCacheDir();
    if (file == null) {
      return;
    }
    if (!file.exists()) {
      file.mkdirs();
    }

    String content =
        FileUtils.readFile(application.getExternalCacheDir().getAbsolutePath() + "/" + name);
    try {
      if (content == null) {
        return;
      }
      // change rawLocation to location
      content = content.replaceAll("rawLocation", "location");
      content = ImportDataFixUtils.fixImportRouteData(content);
      content = ImportDataFixUtils.fixImportCoordinate(content);
      JSONObject jsonObject = new JSONObject(content);
      JSONObject routeObject = jsonObject.getJSONObject("route");
      // The value is discarded; the call throws JSONException when route has no "data" member,
      // which aborts the import even if importData is present.
      routeObject.getString("data");
      String dataStr = "";
      MMKV mkv = MMKV.mmkvWithID(KEY_NAV_LIST);
      // A top-level importData string wins; otherwise the one nested in route.data is used.
      if (routeObject.has("importData")) {
        dataStr = routeObject.getString("importData");
      } else {
        JSONObject importRouteDataJson = routeObject.getJSONObject("data");
        dataStr = importRouteDataJson.getString("importData");
      }

      // The route is saved before locations are parsed, so a later failure leaves this entry in
      // the list.
      mkv.encode(name, dataStr);

      // start import location data
      JSONArray locationJson = jsonObject.getJSONArray("location");
      // getJSONArray throws rather than returning null when "location" is missing; an empty array
      // returns here without the import-list entry or the unread mark.
      if (locationJson == null || locationJson.length() == 0) {
        return;
      }
      // One Location is refilled per item; each encode serializes its current fields, so earlier
      // entries are unaffected.
      Location location = new Location("GPS");
      // Cleared first so the count-based keys of appendLocationForImport restart at "0".
      MMKV.mmkvWithID(name).clearAll();
      for (int i = 0; i < locationJson.length(); i++) {
        JSONObject item = locationJson.getJSONObject(i).getJSONObject("data");
        location.setLatitude(item.getDouble("latitude"));
        location.setLongitude(item.getDouble("longitude"));
        location.setAltitude(item.getDouble("altitude"));
        location.setSpeed((float) item.getDouble("speed"));
        location.setBearing((float) item.getDouble("bearing"));
        location.setTime(item.getLong("time"));
        location.setAccuracy((float) item.getDouble("accuracy"));
        location.setProvider(item.getString("provider"));
        appendLocationForImport(location, name);
      }

      HashMap<Integer, Long> rerouteRespMap = new HashMap<>();
      // The record is registered as imported before the optional sections, so a failure below
      // still leaves it in the import list.
      MMKV importMKV = MMKV.mmkvWithID(KEY_NAV_IMPORT_LIST);
      importMKV.encode(name, name);
      if (!jsonObject.isNull("rerouteResp")) {
        JSONArray rerouteJson = jsonObject.getJSONArray("rerouteResp");
        MMKV importReroutekMVK =
            MMKV.mmkvWithID(name + KEY_NAV_IMPORT_REROUTE_LIST_SUFFIX);
        for (int i = 0; i < rerouteJson.length(); i++) {
          JSONObject rerouteItem = rerouteJson.getJSONObject(i);
          JSONObject itemJSON = rerouteItem.getJSONObject("data");
          // fix the directions options
          JSONObject itemRouteOptionsJson = itemJSON.getJSONObject("routeOptions");
          // Replaces the item's routeOptions with the fixed object; dataStr below is read as a
          // string and is taken independently of this edit.
          org.json.JSONObject optionsJson = ImportDataFixUtils.fixRouteOptions(itemRouteOptionsJson);
          itemJSON.remove("routeOptions");
          itemJSON.put("routeOptions", optionsJson);

          // Responses are keyed by their own "index" field, not their position in the array.
          int index = rerouteItem.getInt("index");
          if (rerouteItem.has("importData")) {
            dataStr = rerouteItem.getString("importData");
          } else {
            dataStr = itemJSON.getString("importData");
          }
          importReroutekMVK.encode(index + "", dataStr);
          rerouteRespMap.put(index, rerouteItem.getLong("time"));
        }
      }

      // Request times are keyed by array position i, so a response pairs with request i only when
      // its index equals i.
      HashMap<Integer, Long> rerouteReqMap = new HashMap<>();
      // import coordinate
      if (!jsonObject.isNull("rerouteReq")) {
        JSONArray rerouteCoordinateJson = jsonObject.getJSONArray("rerouteReq");

        MMKV importRerouteCoordinateMVK =
            MMKV.mmkvWithID(name + KEY_NAV_IMPORT_REROUTE_COORDINATE_SUFFIX);
        for (int i = 0; i < rerouteCoordinateJson.length(); i++) {
          JSONObject rerouteCoordinateItem = rerouteCoordinateJson.getJSONObject(i);
          rerouteCoordinateItem = rerouteCoordinateItem.getJSONObject("data");
          rerouteCoordinateItem = rerouteCoordinateItem.getJSONObject("replayLocationModel");
          // String concatenation of two doubles, e.g. 1.5 and 2.5 give "1.5,2.5".
          String rerouteCoordinateStr =
              rerouteCoordinateItem.getDouble("latitude")
                  + ","
                  + rerouteCoordinateItem.getDouble("longitude");
          importRerouteCoordinateMVK.encode(i + "", rerouteCoordinateStr);
          rerouteReqMap.put(i, rerouteCoordinateItem.getLong("time"));
        }
      }

      // import gnss coordinate
      if (!jsonObject.isNull("gnss")) {
        JSONArray gnssLocationJson = jsonObject.getJSONArray("gnss");
        MMKV importGNSSMVK =
            MMKV.mmkvWithID(name + KEY_NAV_GNSS_LOCATION);
        for (int i = 0; i < gnssLocationJson.length(); i++) {
          // Each GNSS entry is stored as its raw JSON text, keyed by position.
          String gnssLocationItem = gnssLocationJson.getString(i);
          importGNSSMVK.encode(String.valueOf(i), gnssLocationItem);
        }
      }

      // Error entries put "{}" into the reroute list and their time into the request map,
      // overwriting a request time at the same index.
      if (!jsonObject.isNull("rerouteError")) {
        JSONArray rerouteError = jsonObject.getJSONArray("rerouteError");
        MMKV importReroutekMVK =
            MMKV.mmkvWithID(name + KEY_NAV_IMPORT_REROUTE_LIST_SUFFIX);
        for (int i = 0; i < rerouteError.length(); i++) {
          importReroutekMVK.encode(rerouteError.getJSONObject(i).getInt("index") + "", "{}");
          rerouteReqMap.put(
              rerouteError.getJSONObject(i).getInt("index"),
              rerouteError.getJSONObject(i).getLong("time"));
        }
      }

      // import reroute request time
      if (rerouteRespMap.size() > 0) {
        MMKV importRerouteCoordinateMVK =
            MMKV.mmkvWithID(name + KEY_NAV_IMPORT_REROUTE_REQUEST_TIME_LIST_SUFFIX);
        Iterator<Map.Entry<Integer, Long>> iterator = rerouteRespMap.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry<Integer, Long> item = iterator.next();
          if (rerouteReqMap == null) {
            break;
          }
          Long reqTimeResult = rerouteReqMap.get(item.getKey());
          if (reqTimeResult != null) {
            long reqTime = reqTimeResult;
            long coordinateTime = item.getValue() - reqTime;
            importRerouteCoordinateMVK.putLong(String.valueOf(item.getKey()), coordinateTime);
          }
        }
      }

      markRecordAsUnRead(name);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns a fixed-size list backed by the key array, or an empty list when there are no keys.
   */
  public static List<String> getImportRecords() {
    MMKV mkv = MMKV.mmkvWithID(KEY_NAV_IMPORT_LIST);
    String[] keys = mkv.allKeys();
    if (keys == null) {
      return new ArrayList<>();
    }
    return Arrays.asList(keys);
  }

  /**
   * Like appendLocation, but writes to the store named by recordTitle with the next count-based
   * key.
   */
  public static void appendLocationForImport(Location location, String recordTitle) {
    if (TextUtils.isEmpty(recordTitle)) {
      return;
    }
    MMKV mkv = MMKV.mmkvWithID(recordTitle);
    long size = mkv.count();
    mkv.encode(String.valueOf(size), location);
  }

  /**
   * Keys sort numerically, so "10" follows "9", unlike a string sort; non-numeric keys compare as
   * equal.
   */
  public static List<String> getRerouteCoordinateList(String recordName) {
    MMKV mkv = MMKV.mmkvWithID(recordName + KEY_NAV_IMPORT_REROUTE_COORDINATE_SUFFIX);
    String[] keys = mkv.allKeys();
    if (keys == null || keys.length == 0) {
      return new ArrayList<>();
    }
    List<String> navNames = Arrays.asList(keys);
    Collections.sort(
        navNames,
        new Comparator<String>() {
          @Override
          public int compare(String o1, String o2) {
            try {
              int num1 = Integer.parseInt(o1);
              int num2 = Integer.parseInt(o2);
              return num1 - num2;
            } catch (NumberFormatException e) {
              e.printStackTrace();
              Timber.e(e);
              return 0;
            }
          }
        });

    List<String> coordinateList = new ArrayList<>();
    for (String key : navNames) {
      coordinateList.add(mkv.decodeString(key));
    }

    return coordinateList;
  }

  /**
   * Returns the request-to-response time differences in numeric index order, as stored by
   * importRecord.
   */
  public static List<Long> getRerouteTimeList(String recordName) {
    MMKV mkv = MMKV.mmkvWithID(recordName + KEY_NAV_IMPORT_REROUTE_REQUEST_TIME_LIST_SUFFIX);
    String[] keys = mkv.allKeys();
    if (keys == null || keys.length == 0) {
      return new ArrayList<>();
    }
    List<String> navNames = Arrays.asList(keys);
    Collections.sort(
        navNames,
        new Comparator<String>() {
          @Override
          public int compare(String o1, String o2) {
            try {
              int num1 = Integer.parseInt(o1);
              int num2 = Integer.parseInt(o2);
              return num1 - num2;
            } catch (NumberFormatException e) {
              e.printStackTrace();
              Timber.e(e);
              return 0;
            }
          }
        });

    List<Long> coordinateTime = new ArrayList<>();
    for (String key : navNames) {
      coordinateTime.add(mkv.decodeLong(key));
    }

    return coordinateTime;
  }

  /**
   * Returns the reroute payloads in numeric index order; failed reroutes appear as "{}".
   */
  public static List<String> getRerouteList(String recordName) {
    MMKV mkv = MMKV.mmkvWithID(recordName + KEY_NAV_IMPORT_REROUTE_LIST_SUFFIX);
    String[] keys = mkv.allKeys();
    if (keys == null || keys.length == 0) {
      return new ArrayList<>();
    }
    List<String> navNames = Arrays.asList(keys);
    Collections.sort(
        navNames,
        new Comparator<String>() {
          @Override
          public int compare(String o1, String o2) {
            try {
              int num1 = Integer.parseInt(o1);
              int num2 = Integer.parseInt(o2);
              return num1 - num2;
            } catch (NumberFormatException e) {
              Timber.e(e);
              return 0;
            }
          }
        });

    List<String> reroutes = new ArrayList<>();
    for (String key : navNames) {
      reroutes.add(mkv.decodeString(key));
    }

    return reroutes;
  }
}
