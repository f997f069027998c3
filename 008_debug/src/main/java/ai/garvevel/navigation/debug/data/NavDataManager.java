/*
 * Records navigation sessions for debugging into MMKV key-value stores and report files, then
 * reads them back for listing, replay and import. startRoute names a session after its start time.
 * appendNavRouterData then saves the first route under "<time>_0" in the shared route list and
 * each later reroute in a store named by the plain time, while appendLocation adds fixes to a
 * store named after the current route index and appendReplayReport appends event JSON to files
 * chosen by event type. importRecord turns a JSON file from the external cache into the same
 * layout, plus extra stores for reroute routes, reroute request points and request-to-response
 * delays, which the getReroute* readers return in numeric key order. All state is held in static
 * fields, so init must run first and only one session is recorded at a time.
 */
package ai.garvevel.navigation.debug.data;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.core.deubg.DebugTools;
import ai.garvevel.navigation.core.utils.LocaleUtils;
import ai.garvevel.navigation.debug.model.BaseEvent;
import ai.garvevel.navigation.debug.model.ReplayRawLocationEventModel;
import ai.garvevel.navigation.debug.upload.UploadFile;
import ai.garvevel.navigation.debug.utils.FileUtils;
import ai.garvevel.navigation.debug.utils.HttpUtils;
import ai.garvevel.navigation.debug.utils.ImportDataFixUtils;
import ai.garvevel.navigation.ui.NavigationView;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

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

public class NavDataManager {

    /**
     * Name of the MMKV store that lists every recorded or imported session; each key is a session
     * name such as "<time>_0" or an imported file name, and its value is the route JSON.
     */
    public static final String KEY_NAV_LIST = "key_nav_list";
    /**
     * Store of per-record upload state; a record holds 1 once uploadRecordSuccess has run for it,
     * and records never written read back as 0 in getRecordUploadState.
     */
    private static final String KEY_NVA_LIST_STATE = "key_nav_list_state";
    /**
     * Store of per-record read state: 0 after markRecordAsUnRead (also called by importRecord), 1
     * after markRecordAsRead or markAllRecordsAsRead.
     */
    private static final String KEY_NVA_READ_STATE = "key_nav_read_state";
    /**
     * Store whose keys are the names of imported records; importRecord writes each name as both
     * key and value.
     */
    private static final String KEY_NAV_IMPORT_LIST = "key_nav_import_list";
    /**
     * Each of these three suffixes is appended to an imported record's name to form its own store:
     * reroute routes keyed by reroute index, request points as "lat,lng" keyed by position, and
     * response-minus-request delays keyed by reroute index.
     */
    public static final String KEY_NAV_IMPORT_REROUTE_LIST_SUFFIX = "_ireroute";
    public static final String KEY_NAV_IMPORT_REROUTE_REQUEST_TIME_LIST_SUFFIX = "_ireroute_request_time";
    public static final String KEY_NAV_IMPORT_REROUTE_COORDINATE_SUFFIX = "_ireroute_coordinate";
    @Deprecated
    public static final String KEY_NAV_GNSS_LOCATION = "_gnss_location";
    /**
     * Key-count limit for KEY_NAV_LIST; once appendNavRouterData sees this many keys it removes
     * one.
     */
    public static final int MAX_NAV_CACHE = 100;
    /**
     * Name of the active session, formatted yyyy_MM_dd_HH_mm_ss by startRoute; appendLocation and
     * appendReplayReport do nothing while it is empty.
     */
    public static String currentNavigation = "";
    /**
     * Route number within the session: -1 after startRoute, 0 for the first route saved by
     * appendNavRouterData, then 1, 2, ... for each reroute.
     */
    public static int currentNavigationIndex = -1;
    /**
     * Taken from SystemClock.elapsedRealtime, a monotonic clock that wall-clock changes do not
     * move, so it is only meaningful against other elapsedRealtime readings.
     */
    public static long startNavigationTime = 0;
    /**
     * Gate for appendNavRouterData, insertNavigationRecordExtraData and appendReplayReport;
     * refreshed from DebugTools in init and again on every appendNavRouterData call.
     */
    public static boolean isRecordNavigation = false;

    /**
     * Set by init; getExtraConfig, exportData, downloadRecord and importRecord dereference it and
     * throw NullPointerException if init has not run.
     */
    public static Application application;

    /**
     * Set by init to the "locationData" folder inside the app's internal files directory, ending
     * with a slash.
     */
    public static String reportFilePath = "";

    // for writing report
    public static String lastCurl = "";

    /**
     * Must be called once, before any other method here, because it stores the Application and
     * starts MMKV.
     */
    public static void init(Application context) {
        application = context;
        reportFilePath = context.getFilesDir().getAbsolutePath() + "/locationData/";
        // MMKV has to be initialized before any mmkvWithID or defaultMMKV call, so this line must
        // stay ahead of every store access.
        MMKV.initialize(context);
        changeRecordNavigationState(DebugTools.isRecordNavigation(context));
    }

    /**
     * Empty body; calling it has no effect.
     */
    @Deprecated
    public static void initViewModel(AppCompatActivity activity) {
    }

    @Deprecated
    public static void onNavigationFinish(AppCompatActivity activity){
    }

    @Deprecated
    public static void initRoutePlayRawLocation(AppCompatActivity activity, boolean isPlayRouter, NavigationView mapView) {
    }

    public static void changeRecordNavigationState(boolean isDebug) {
        isRecordNavigation = isDebug;
    }

    /**
     * Appends a fix to the location store of the current route; does nothing until startRoute has
     * named a session.
     */
    public static void appendLocation(Location location) {
        if (TextUtils.isEmpty(currentNavigation)) {
            return;
        }
        // With session "<time>" and index 0 the store is "<time>_0"; fixes arriving after
        // startRoute but before the first appendNavRouterData land in "<time>_-1".
        MMKV mmkv = MMKV.mmkvWithID(currentNavigation + "_" + currentNavigationIndex);
        // Using the current key count as the next key yields keys "0", "1", "2", ... in arrival
        // order, which getCurrentLocation reads back by index, as long as no key is removed in
        // between.
        long size = mmkv.count();
        mmkv.encode(String.valueOf(size), location);
    }

    /**
     * Starts a new session; it does not check isRecordNavigation, so locations are still collected
     * by appendLocation when recording is off.
     */
    public static void startRoute() {
        // Locale.US keeps the digits ASCII so getNavDebugList can parse the name back with the
        // same pattern.
        DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
        currentNavigation = dateFormat.format(new Date());
        currentNavigationIndex = -1;
        startNavigationTime = SystemClock.elapsedRealtime();
    }

    /**
     * Writes the settings snapshot from getExtraConfig to the session's slot-9 report file,
     * replacing any earlier content because append is false.
     */
    public static void insertNavigationRecordExtraData(long firstLocationTime) {
        if (!isRecordNavigation) {
            return;
        }
        FileUtils.writeForReport(FilePathUtils.getSavePath(currentNavigation,9), getExtraConfig().toString(), false);
    }

    /**
     * Builds a JSON snapshot of app version, language and navigation, camera and location
     * settings; each preference falls back to the default given here when it has never been set.
     */
    private static JsonObject getExtraConfig() {
        String versionName="";
        try {
            // If the package lookup fails, the version is written as an empty string.
            PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            versionName=packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
        }
        SharedPreferences sharedPreferences = application.getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE);
        JsonObject jsonExtra = new JsonObject();
        jsonExtra.addProperty("language", new LocaleUtils().inferDeviceLanguage(application));
        jsonExtra.addProperty("startTime",System.currentTimeMillis());
        jsonExtra.addProperty("version",versionName);
        jsonExtra.addProperty("routeSimulation", sharedPreferences.getBoolean("navigation_view_simulate_route", false));
        jsonExtra.addProperty("snapToRoute",sharedPreferences.getBoolean("navigation_view_snap_enabled", true));
        jsonExtra.addProperty("offRouteDetection",sharedPreferences.getBoolean("navigation_view_off_route_enabled", true));
        jsonExtra.addProperty("deadReckoningRoute",sharedPreferences.getBoolean("key_debug_dead_reckoning_route", true));
        jsonExtra.addProperty("deadReckoningLocation",sharedPreferences.getBoolean("debug_key_dead_reckoning_location", true));
        jsonExtra.addProperty("SpeedCalculateOptimization",sharedPreferences.getBoolean("debug_key_dead_reckoning_speed_type", false));
        jsonExtra.addProperty("ReroutingCooldownDistance",sharedPreferences.getFloat("navigation_minimum_distance_before_rerouting", 20f));
        jsonExtra.addProperty("ReroutingCooldownDuration",sharedPreferences.getLong("navigation_minimum_duration_before_rerouting", 3000L));
        jsonExtra.addProperty("StepBearingTolerance",sharedPreferences.getFloat("navigation_max_turn_completion_offset", 30f));
        jsonExtra.addProperty("ManeuverRadius",sharedPreferences.getFloat("navigation_maneuver_zone_radius", 40f));
        jsonExtra.addProperty("MaxIntermediateState",sharedPreferences.getInt("navigation_max_intermediate_state", 3));
        jsonExtra.addProperty("DebugTool",sharedPreferences.getBoolean("key_debug_model", false));
        jsonExtra.addProperty("EnableRecording",sharedPreferences.getBoolean("key_debug_navigation_record", false));
        jsonExtra.addProperty("EnableSnapDistanceTracker",sharedPreferences.getBoolean("navigation_enable_snap_distance_tracker", false));
        jsonExtra.addProperty("EnableRoadNetworkDetector",sharedPreferences.getBoolean("navigation_enable_road_network_detector", false));
        jsonExtra.addProperty("NavCamMaxTilt",sharedPreferences.getFloat("navigation_max_nav_camera_tilt_key", 40f));
        jsonExtra.addProperty("NavCamMinTilt",sharedPreferences.getFloat("navigation_min_nav_camera_tilt_key", 5f));
        jsonExtra.addProperty("NavCamMaxZoom",sharedPreferences.getFloat("navigation_max_nav_camera_zoom_key", 18f));
        jsonExtra.addProperty("NavCamMinZoom",sharedPreferences.getFloat("navigation_min_nav_camera_zoom_key", 14.5f));
        // Fixed value, not read from preferences.
        jsonExtra.addProperty("routeLineShapeFormat","polyline6");
        //Location Info setting
        jsonExtra.addProperty("LocationTimeInterval", sharedPreferences.getInt("key_interval_update", 500));
        jsonExtra.addProperty("LocationFastInterval", sharedPreferences.getInt("key_fast_interval", 500));
        jsonExtra.addProperty("LocationDistanceInterval", sharedPreferences.getInt("key_displacement_update", 0));
        return jsonExtra;
    }

    /**
     * Saves a route for the current session, returning early when recording is off in DebugTools;
     * the first call after startRoute stores the original route and later calls store reroutes.
     */
    public static void appendNavRouterData(Context context, DirectionsRoute directionsRoute) {
        // The setting is re-read on every call, so switching recording on or off takes effect from
        // the next route.
        changeRecordNavigationState(DebugTools.isRecordNavigation(context));
        if (!isRecordNavigation) {
            return;
        }
        // Incremented before saving, so the first route after startRoute (index -1) is saved as 0.
        currentNavigationIndex++;
        MMKV mmkv = MMKV.mmkvWithID(NavDataManager.KEY_NAV_LIST);
        if (currentNavigationIndex == 0) {
            // The first route goes into the session list under "<time>_0", which is the name
            // getNavDebugList returns and getRouteData reads.
            mmkv.encode(currentNavigation + "_" + currentNavigationIndex, directionsRoute.toJson());
        } else {
            // Reroutes go into a separate store named by the plain session time, keyed "1", "2",
            // ...; getRerouteSize counts and getRerouteData reads these keys.
            MMKV mmkvSize = MMKV.mmkvWithID(currentNavigation);
            mmkvSize.encode(currentNavigationIndex + "", directionsRoute.toJson());
        }
        // When the list already holds MAX_NAV_CACHE or more keys, the first key returned by
        // allKeys is removed, keeping the list from growing past that size by more than one per
        // call.
        String[] keys = mmkv.allKeys();
        if (keys != null && keys.length >= MAX_NAV_CACHE) {
            mmkv.removeValueForKey(keys[0]);
        }
    }

    /**
     * navName is a list entry such as "<time>_0"; the text after its last underscore is dropped to
     * reach the reroute store "<time>", so the count excludes the first route. navName must
     * contain an underscore; empty input returns 0.
     */
    public static int getRerouteSize(String navName) {
        if (TextUtils.isEmpty(navName)) {
            return 0;
        }
        MMKV mmkvSize = MMKV.mmkvWithID(navName.substring(0, navName.lastIndexOf("_")));
        String[] keys = mmkvSize.allKeys();
        if (keys != null) {
            return keys.length;
        } else {
            return 0;
        }
    }

    /**
     * navName here is the plain session time, not the "<time>_0" list name; returns an empty
     * string when that reroute index is absent.
     */
    public static String getRerouteData(String navName, int index) {
        MMKV mmkvSize = MMKV.mmkvWithID(navName);
        return mmkvSize.decodeString(String.valueOf(index), "");
    }

    /**
     * Returns the session list newest first, or an empty list when nothing is stored.
     */
    public static List<String> getNavDebugList() {
        MMKV mmkv = MMKV.mmkvWithID(KEY_NAV_LIST);
        String[] allKeys = mmkv.allKeys();
        if (allKeys == null || allKeys.length == 0) {
            return new ArrayList<>();
        }
        // Arrays.asList gives a fixed-size list backed by the key array; sorting works in place,
        // but callers cannot add or remove elements.
        List<String> values = Arrays.asList(allKeys);
        // Compares by the date before the last underscore, newest first, then by the suffix. For
        // "2020_01_02_00_00_00_0" and "2020_01_01_00_00_00_0", the later date sorts first.
        Collections.sort(values, new Comparator<String>() {
            final DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);

            @Override
            public int compare(String o1, String o2) {
                try {
                    // Entries whose prefix does not match the date pattern, such as imported file
                    // names, raise ParseException and are treated as equal to the other entry.
                    String o1Date = o1.substring(0, o1.lastIndexOf("_"));
                    String o2Date = o2.substring(0, o2.lastIndexOf("_"));
                    Date dateO2 = dateFormat.parse(o2Date);
                    if (dateO2 == null) {
                        return 0;
                    }
                    // Comparing o2 against o1 reverses natural order, so a later o1 yields a
                    // negative result and is placed first.
                    int result = dateO2.compareTo(dateFormat.parse(o1Date));
                    if (result != 0) {
                        return result;
                    }
                    // Suffixes compare as strings, including the underscore, descending: "_9"
                    // sorts before "_10" because '9' is greater than '1'.
                    String o1Last = o1.substring(o1.lastIndexOf("_"));
                    String o2Last = o2.substring(o2.lastIndexOf("_"));
                    return o2Last.compareTo(o1Last);
                } catch (ParseException e) {
                    e.printStackTrace();
                    Timber.e(e);
                }
                return 0;
            }
        });
        return values;
    }

    /**
     * navName is a location store such as "<time>_0" or an imported file name, and index is the
     * key written by appendLocation or appendLocationForImport; returns null when no fix is stored
     * there.
     */
    public static Location getCurrentLocation(String navName, int index) {
        MMKV mmkv = MMKV.mmkvWithID(navName);
        return mmkv.decodeParcelable(String.valueOf(index), Location.class);
    }

    /**
     * navName is a key of the session list; returns null when it is absent.
     */
    public static String getRouteData(String navName) {
        MMKV mmkv = MMKV.mmkvWithID(KEY_NAV_LIST);
        return mmkv.decodeString(navName);
    }
    // Shared Gson instance
    private static final Gson staticGson = new Gson();

    /**
     * Appends one event as JSON to the session's file for that event type; skipped when recording
     * is off, no session is active or the event is null.
     */
    public static void appendReplayReport(BaseEvent event) {
        if (!isRecordNavigation || TextUtils.isEmpty(currentNavigation) || event == null) {
            return;
        }

        try {
            String jsonData = staticGson.toJson(event);
            // Serialized events longer than 100,000 characters are logged and dropped rather than
            // written.
            if (jsonData.length() > 100_000) {
                Timber.w("Event data too large, skipping: " + jsonData.length() + " bytes");
                return;
            }

            // Types 1 and 4 get the last recorded curl command added under data.curlParam, plus
            // its parsed request body under data.requestStruct when HttpUtils can turn it into a
            // JSONObject.
            if (event.getType() == 1 || event.getType() == 4) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonData);
                    JSONObject dataJSONObject = jsonObject.getJSONObject("data");
                    // An empty or null lastCurl leaves these events exactly as Gson produced them.
                    if (lastCurl != null && !lastCurl.isEmpty()) {
                        dataJSONObject.put("curlParam", lastCurl);
                        String jsonStringParams = HttpUtils.changeCurlJsonParam(lastCurl);
                        JSONObject jsonParams = HttpUtils.fixRequestJsonString(jsonStringParams);
                        if (jsonParams != null) {
                            dataJSONObject.put("requestStruct", jsonParams);
                        }
                    }
                    jsonData = jsonObject.toString();
                } catch (JSONException e) {
                    Timber.e(e, "JSON parsing error in appendReplayReport");
                }
            } else if (event.getType() == 6) {
                // Both markers must be present; otherwise the JSON is written unchanged.
                if (jsonData.contains("\"coordinate\":{") && jsonData.contains("\"latitude\":")) {
                    jsonData = jsonData.replace("\"coordinate\":{", "\"rawLocation\":[");
                    jsonData = jsonData.replace("\"latitude\":", "");
                    jsonData = jsonData.replace("\"longitude\":", "");
                    jsonData = jsonData.replace("},\"instruction\"", "],\"instruction\"");
                }
            }

            // Appends, so each event adds to the file for its type inside the current session.
            FileUtils.write(FilePathUtils.getSavePath(currentNavigation, event.getType()), jsonData, true);
        } catch (OutOfMemoryError e) {
            Timber.e(e, "Memory error in appendReplayReport, skipping event");
        } catch (Exception e) {
            Timber.e(e, "Unexpected error in appendReplayReport");
        }
    }

    /**
     * Synchronized on the class, so exports of different sessions run one after another.
     */
    public static synchronized Blob exportData(String navigationName) throws IOException {
        return DebugFileDataUtils.exportAndReport(application, navigationName);
    }

    @Deprecated
    public static void saveGNSSLocation(ReplayRawLocationEventModel baseEvent) {
    }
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
     * Clears only MMKV's default store; the named stores used by the other methods are not
     * touched.
     */
    public static void cleanAll() {
        MMKV.defaultMMKV().clearAll();
    }

    /**
     * Removes a record from the session list and, when imported, from the import list together
     * with its three reroute stores, then clears its own store and deletes its debug files.
     * recordName must contain an underscore.
     */
    public static void deleteRecord(String recordName) {
        // Both lists are read before anything is removed, and the method returns early when the
        // session list is empty, so nothing else is deleted in that case.
        List<String> records = getNavDebugList();
        List<String> importRecords = getImportRecords();
        if (records == null || records.isEmpty()) {
            return;
        }
        for (String record : records) {
            // Matching is by substring, and only the first match in newest-first order is removed;
            // "a_0" also matches an entry "xa_0" if that one comes first.
            if (record != null && record.contains(recordName)) {
                MMKV.mmkvWithID(NavDataManager.KEY_NAV_LIST).remove(record);
                break;
            }
        }
        if (importRecords != null && importRecords.contains(recordName)) {
            MMKV.mmkvWithID(NavDataManager.KEY_NAV_IMPORT_LIST).remove(recordName);
            MMKV.mmkvWithID(recordName + NavDataManager.KEY_NAV_IMPORT_REROUTE_LIST_SUFFIX).clearAll();
            MMKV.mmkvWithID(recordName + NavDataManager.KEY_NAV_IMPORT_REROUTE_COORDINATE_SUFFIX).clearAll();
            MMKV.mmkvWithID(recordName + NavDataManager.KEY_NAV_IMPORT_REROUTE_REQUEST_TIME_LIST_SUFFIX).clearAll();

        }

        // For recorded sessions this is the location store of the first route ("<time>_0"); for
        // imports it is the store that holds the imported fixes.
        MMKV.mmkvWithID(recordName).clear();
        // "<time>_0" becomes "<time>", the name DebugFileDataUtils uses for the session's files.
        recordName = recordName.substring(0, recordName.lastIndexOf("_"));
        DebugFileDataUtils.deleteDebugFile(recordName);
    }

    /**
     * Deletes each name in turn with deleteRecord; null or empty input does nothing.
     */
    public static void deleteRecord(List<String> records) {
        if (records == null || records.size() == 0) {
            return;
        }
        for (String recordName : records) {
            deleteRecord(recordName);
        }
    }

    /**
     * Returns every record with a stored upload state; records never marked are simply absent from
     * the map.
     */
    public static HashMap<String, Integer> getRecordUploadState() {
        MMKV mmkv = MMKV.mmkvWithID(KEY_NVA_LIST_STATE);
        String[] keys = mmkv.allKeys();
        HashMap<String, Integer> uploadState = new HashMap<>();
        if (keys == null || keys.length == 0) {
            return uploadState;
        }
        for (String key : keys) {
            uploadState.put(key, mmkv.decodeInt(key, 0));
        }
        return uploadState;
    }

    public static void uploadRecordSuccess(String recordName) {
        MMKV mmkv = MMKV.mmkvWithID(KEY_NVA_LIST_STATE);
        mmkv.encode(recordName, 1);
    }

    /**
     * Returns every record with a stored read state, 0 for unread and 1 for read.
     */
    public static HashMap<String, Integer> getReadState() {
        MMKV mmkv = MMKV.mmkvWithID(KEY_NVA_READ_STATE);
        String[] keys = mmkv.allKeys();
        HashMap<String, Integer> readState = new HashMap<>();
        if (keys == null || keys.length == 0) {
            return readState;
        }
        for (String key : keys) {
            readState.put(key, mmkv.decodeInt(key, 0));
        }
        return readState;
    }

    public static void markRecordAsUnRead(String recordName) {
        MMKV mmkv = MMKV.mmkvWithID(KEY_NVA_READ_STATE);
        mmkv.encode(recordName, 0);
    }

    public static void markRecordAsRead(String recordName) {
        MMKV mmkv = MMKV.mmkvWithID(KEY_NVA_READ_STATE);
        mmkv.encode(recordName, 1);
    }

    /**
     * A null or empty list leaves the read states unchanged.
     */
    public static void markAllRecordsAsRead(List<String> navRecordNameList) {
        MMKV mmkv = MMKV.mmkvWithID(KEY_NVA_READ_STATE);
        if (navRecordNameList == null || navRecordNameList.size() == 0) {
            return;
        }
        for (String navRecordName : navRecordNameList) {
            mmkv.encode(navRecordName, 1);
        }
    }

    public static void deleteUploadState(String recordName) {
        MMKV mmkv = MMKV.mmkvWithID(KEY_NVA_LIST_STATE);
        mmkv.remove(recordName);
    }

    public static void deleteReadState(String recordName) {
        MMKV mmkvForRead = MMKV.mmkvWithID(KEY_NVA_READ_STATE);
        mmkvForRead.remove(recordName);
    }

    /**
     * Uses the Application stored by init, so init must have run.
     */
    public static void downloadRecord(String fileName) throws IOException{
        UploadFile.downloadGCPFile(application, fileName);
    }

    /**
     * Loads fileName from the external cache directory and stores it like a recorded session:
     * route JSON in the session list, fixes in a store named fileName, and reroute data in the
     * suffixed stores. Malformed JSON ends in a RuntimeException.
     */
    public static void importRecord(String fileName) {
        File director = application.getExternalCacheDir();
        // Without external storage there is no cache directory and the import silently does
        // nothing.
        if (director == null) {
            return;
        }
        if (!director.exists()) {
            director.mkdirs();
        }
        // A null result from readFile ends the import before anything is stored.
        String content = FileUtils.readFile(application.getExternalCacheDir().getAbsolutePath() + "/" + fileName);
        try {
            if (content == null) {
                return;
            }
            // replaceAll takes a regex, but this pattern has no special characters; every
            // occurrence is renamed, so a rawLocation key is read below as "location".
            content = content.replaceAll("rawLocation", "location");
            content = ImportDataFixUtils.fixImportRouteData(content);
            content = ImportDataFixUtils.fixImportCoordinate(content);
            JSONObject jsonObject = new JSONObject(content);
            JSONObject jsonObject1 = jsonObject.getJSONObject("route");
            // Throws if "route" has no "data" entry, which stops the import before anything is
            // written.
            jsonObject1.getString("data");
            MMKV mmkv = MMKV.mmkvWithID(NavDataManager.KEY_NAV_LIST);
            String routeData;
            // The route JSON is taken from route.importData when present, otherwise from
            // route.data.importData.
            if (jsonObject1.has("importData")) {
                routeData = jsonObject1.getString("importData");
            } else {
                JSONObject importRouteDataJson = jsonObject1.getJSONObject("data");
                routeData = importRouteDataJson.getString("importData");
            }
            // Stored under the file name so getNavDebugList and getRouteData include the import
            // alongside recorded sessions.
            mmkv.encode(fileName, routeData);

            // getJSONArray throws when "location" is missing; an empty array returns here with the
            // route saved but the record neither added to the import list nor marked unread.
            JSONArray locationArray = jsonObject.getJSONArray("location");
            if (locationArray == null || locationArray.length() == 0) {
                return;
            }

            // One Location object is reused for every fix; each appendLocationForImport call
            // serializes it into MMKV before the next iteration overwrites its fields.
            Location location = new Location("GPS");
            // Clearing first makes the count-based keys in appendLocationForImport restart at "0"
            // when the same file is imported again.
            MMKV.mmkvWithID(fileName).clearAll();
            for (int i = 0; i < locationArray.length(); i++) {
                // Each element must hold a data object with all eight fields; a missing one throws
                // JSONException.
                JSONObject locationObj = locationArray.getJSONObject(i).getJSONObject("data");
                location.setLatitude(locationObj.getDouble("latitude"));
                location.setLongitude(locationObj.getDouble("longitude"));
                location.setAltitude(locationObj.getDouble("altitude"));
                location.setSpeed((float) locationObj.getDouble("speed"));
                location.setBearing((float) locationObj.getDouble("bearing"));
                location.setTime(locationObj.getLong("time"));
                location.setAccuracy((float) locationObj.getDouble("accuracy"));
                location.setProvider(locationObj.getString("provider"));
                NavDataManager.appendLocationForImport(location, fileName);
            }

            // Maps reroute index to the response time read from each rerouteResp item.
            HashMap<Integer, Long> rerouteRespMap = new HashMap<>();
            MMKV mmkvImport = MMKV.mmkvWithID(NavDataManager.KEY_NAV_IMPORT_LIST);
            mmkvImport.encode(fileName, fileName);
            if (!jsonObject.isNull("rerouteResp")) {
                JSONArray rerouteJson = jsonObject.getJSONArray("rerouteResp");
                MMKV mmkvImportRereouteList = MMKV.mmkvWithID(fileName + NavDataManager.KEY_NAV_IMPORT_REROUTE_LIST_SUFFIX);
                for (int i = 0; i < rerouteJson.length(); i++) {
                    JSONObject rerouteItem = rerouteJson.getJSONObject(i);
                    JSONObject itemJSON = rerouteItem.getJSONObject("data");
                    JSONObject itemRouteOptionsJson = itemJSON.getJSONObject("routeOptions");
                    // Each item's routeOptions is replaced by the version from
                    // ImportDataFixUtils.fixRouteOptions.
                    JSONObject optionsJson = ImportDataFixUtils.fixRouteOptions(itemRouteOptionsJson);
                    itemJSON.remove("routeOptions");
                    itemJSON.put("routeOptions", optionsJson);
                    int index = rerouteItem.getInt("index");
                    if (rerouteItem.has("importData")) {
                        routeData = rerouteItem.getString("importData");
                    } else {
                        routeData = itemJSON.getString("importData");
                    }
                    // Keyed by the item's own index field, so getRerouteList returns routes
                    // ordered by that index.
                    mmkvImportRereouteList.encode(index + "", routeData);
                    rerouteRespMap.put(index, rerouteItem.getLong("time"));
                }
            }

            // Maps reroute position to request time; rerouteReq entries are keyed by their
            // position in the array, not by an index field.
            HashMap<Integer, Long> rerouteReqMap = new HashMap<>();
            if (!jsonObject.isNull("rerouteReq")) {
                JSONArray rerouteCoordinateJson = jsonObject.getJSONArray("rerouteReq");
                MMKV mmkvImportRereouteCoordinateList = MMKV.mmkvWithID(fileName + NavDataManager.KEY_NAV_IMPORT_REROUTE_COORDINATE_SUFFIX);
                for (int i = 0; i < rerouteCoordinateJson.length(); i++) {
                    JSONObject rerouteCoordinateItem = rerouteCoordinateJson.getJSONObject(i);
                    rerouteCoordinateItem = rerouteCoordinateItem.getJSONObject("data")
                            .getJSONObject("replayLocationModel");
                    // Stored as "latitude,longitude", e.g. "1.5,2.5", read back by
                    // getRerouteCoordinateList.
                    String itemCoordinateContent = rerouteCoordinateItem.getDouble("latitude") + "," + rerouteCoordinateItem.getDouble("longitude");
                    mmkvImportRereouteCoordinateList.encode(i + "", itemCoordinateContent);
                    rerouteReqMap.put(i, rerouteCoordinateItem.getLong("time"));
                }
            }
            //for replay data has error situation
            if (!jsonObject.isNull("rerouteError")) {
                // A failed reroute stores "{}" as its route under its index and records its time
                // in the request map, replacing any request time already stored for that number.
                JSONArray rerouteError = jsonObject.getJSONArray("rerouteError");
                MMKV mmkvImportRereouteList = MMKV.mmkvWithID(fileName + NavDataManager.KEY_NAV_IMPORT_REROUTE_LIST_SUFFIX);
                for (int i = 0; i < rerouteError.length(); i++) {
                    mmkvImportRereouteList.encode(rerouteError.getJSONObject(i).getInt("index") + "", "{}");
                    rerouteReqMap.put(rerouteError.getJSONObject(i).getInt("index"), rerouteError.getJSONObject(i).getLong("time"));
                }
            }

            // For each response whose number also has a request time, stores response time minus
            // request time: response 5000 and request 3200 for index 2 give 1800 under key "2".
            if (rerouteRespMap.size() > 0) {
                MMKV mmkvImportRereouteTimeList = MMKV.mmkvWithID(fileName + NavDataManager.KEY_NAV_IMPORT_REROUTE_REQUEST_TIME_LIST_SUFFIX);
                Iterator<Map.Entry<Integer, Long>> iterator = rerouteRespMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Integer, Long> item = iterator.next();
                    if (rerouteReqMap == null) {
                        break;
                    }
                    Long time = rerouteReqMap.get(item.getKey());
                    if (time != null) {
                        long delay = (item.getValue() - time);
                        mmkvImportRereouteTimeList.putLong(String.valueOf(item.getKey()), delay);
                    }
                }
            }
            // Marks the finished import as unread so it stands out in the list.
            NavDataManager.markRecordAsUnRead(fileName);
        } catch (JSONException e) {
            // JSON errors reach the caller as RuntimeException, possibly after part of the data
            // was already stored.
            throw new RuntimeException(e);
        }
    }

    /**
     * Fixed-size list backed by the key array; empty when nothing has been imported.
     */
    public static List<String> getImportRecords() {
        MMKV mmkv = MMKV.mmkvWithID(NavDataManager.KEY_NAV_IMPORT_LIST);
        String[] allKeys = mmkv.allKeys();
        if (allKeys == null) {
            return new ArrayList<>();
        }
        return Arrays.asList(allKeys);
    }

    /**
     * Same as appendLocation but writes to the store named by recordTitle; an empty title does
     * nothing.
     */
    public static void appendLocationForImport(Location location, String recordTitle) {
        if (TextUtils.isEmpty(recordTitle)) {
            return;
        }
        MMKV mmkv = MMKV.mmkvWithID(recordTitle);
        long size = mmkv.count();
        mmkv.encode(String.valueOf(size), location);
    }

    /**
     * Returns the reroute request points in numeric key order, so key "10" follows "9" instead of
     * preceding it as plain string order would.
     */
    public static List<String> getRerouteCoordinateList(String recordName) {
        MMKV mmkv = MMKV.mmkvWithID(recordName + NavDataManager.KEY_NAV_IMPORT_REROUTE_COORDINATE_SUFFIX);
        String[] keys = mmkv.allKeys();
        if (keys == null || keys.length == 0) {
            return new ArrayList<>();
        }
        List<String> keyList = Arrays.asList(keys);
        Collections.sort(keyList, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                try {
                    int index1 = Integer.parseInt(o1);
                    int index2 = Integer.parseInt(o2);
                    // Subtraction cannot overflow for the small non-negative indices written by
                    // importRecord.
                    return index1 - index2;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Timber.e(e);
                    return 0;
                }
            }
        });
        List<String> coordinateList = new ArrayList<>();
        for (String key : keyList) {
            // Values follow the sorted key order, so list position matches reroute order rather
            // than MMKV's key order.
            coordinateList.add(mmkv.decodeString(key));
        }
        return coordinateList;
    }

    /**
     * Returns the request-to-response delays in numeric key order; only reroutes that had both a
     * request and a response time appear.
     */
    public static List<Long> getRerouteTimeList(String recordName) {
        MMKV mmkv = MMKV.mmkvWithID(recordName + NavDataManager.KEY_NAV_IMPORT_REROUTE_REQUEST_TIME_LIST_SUFFIX);
        String[] keys = mmkv.allKeys();
        if (keys == null || keys.length == 0) {
            return new ArrayList<>();
        }
        List<String> keyList = Arrays.asList(keys);
        Collections.sort(keyList, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                try {
                    int index1 = Integer.parseInt(o1);
                    int index2 = Integer.parseInt(o2);
                    return index1 - index2;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Timber.e(e);
                    return 0;
                }
            }
        });
        List<Long> timeList = new ArrayList<>();
        for (String key : keyList) {
            timeList.add(mmkv.decodeLong(key));
        }
        return timeList;
    }

    /**
     * Returns imported reroute routes in numeric index order, including "{}" entries written for
     * reroute errors.
     */
    public static List<String> getRerouteList(String recordName) {
        MMKV mmkv = MMKV.mmkvWithID(recordName + NavDataManager.KEY_NAV_IMPORT_REROUTE_LIST_SUFFIX);
        String[] keys = mmkv.allKeys();
        if (keys == null || keys.length == 0) {
            return new ArrayList<>();
        }
        List<String> keyList = Arrays.asList(keys);
        Collections.sort(keyList, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                try {
                    int index1 = Integer.parseInt(o1);
                    int index2 = Integer.parseInt(o2);
                    return index1 - index2;
                } catch (NumberFormatException e) {
                    Timber.e(e);
                    return 0;
                }
            }
        });
        List<String> rerouteList = new ArrayList<>();
        for (String key : keyList) {
            rerouteList.add(mmkv.decodeString(key));
        }
        return rerouteList;
    }
}
