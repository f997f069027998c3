/*
 * Reads and writes debug settings kept in the private "navigation_view_prefs" preferences, and
 * opens debug screens by class name. getDebugLocationConfig builds a DebugLocationConfig from the
 * stored values. The isDebugModel, isRecordNavigation and isShowRawLocation checks all go through
 * it, so each call rereads the preferences. The start methods launch activities by name, catching
 * any failure and showing a short toast instead.
 */
package ai.garvevel.navigation.core.deubg;

import ai.garvevel.navigation.core.deubg.DebugConfig.DebugLocationKeyConfig;
import ai.garvevel.navigation.core.deubg.DebugConfig.DebugReckoning;
import ai.garvevel.navigation.core.deubg.model.DebugLocationConfig;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

public class DebugTools {

  /**
   * Static and shared by all callers, it stays set until replaced through
   * setupMockDebugLocationConfig.
   */
  public static DebugLocationConfig mockDebugLocationConfig;

  public static void setupMockDebugLocationConfig(DebugLocationConfig config) {
    mockDebugLocationConfig = config;
  }

  /**
   * Absent keys default to 500 for both intervals, 0 for displacement, and false for debug mode,
   * raw location and recording. The raw-location flag goes through a setter because the
   * constructor takes only the other five values.
   */
  public static DebugLocationConfig getDebugLocationConfig(Context context) {
    SharedPreferences nbSharedPrefs = context.getSharedPreferences(
            "navigation_view_prefs",Context.MODE_PRIVATE);
    // the mock config is only used when no preferences are available
    if (mockDebugLocationConfig != null && nbSharedPrefs == null) {
      return mockDebugLocationConfig;
    }
    int intervalUpate = nbSharedPrefs.getInt(DebugLocationKeyConfig.DEBUG_KEY_INTERVAL, 500);
    int fastIntervalUpate = nbSharedPrefs.getInt(DebugLocationKeyConfig.DEBUG_KEY_FAST_INTERVAL, 500);
    int displacementUpdate = nbSharedPrefs.getInt(DebugLocationKeyConfig.DEBUG_KEY_DISPLACEMENT, 0);
    boolean isDebugModeEnable = nbSharedPrefs.getBoolean(DebugLocationKeyConfig.DEBUG_KEY_MODEL, false);
    boolean isShowRawLocation = nbSharedPrefs.getBoolean(DebugLocationKeyConfig.DEBUG_KEY_SHOW_RAW_LOCATION, false);
    boolean isRecordNavigation = nbSharedPrefs.getBoolean(DebugLocationKeyConfig.DEBUG_KEY_NAVIGATION_RECORD, false);
    DebugLocationConfig config = new DebugLocationConfig(isDebugModeEnable, intervalUpate, fastIntervalUpate, displacementUpdate, isRecordNavigation);
    config.setShowRawLocation(isShowRawLocation);
    return config;
  }

  /**
   * Writes every location setting except the recording flag, which keeps its stored value. apply()
   * updates the in-memory preferences at once and saves in the background, so a following
   * getDebugLocationConfig sees the new values.
   */
  public static void setDebugLocationConfig(Context context, boolean isDebugModel, int intervalUpate, int fastIntervalUpate, int displacementUpdate, boolean isShowRawLocation) {
    SharedPreferences nbSharedPrefs = context.getSharedPreferences(
            "navigation_view_prefs",Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = nbSharedPrefs.edit();
    editor.putInt(DebugLocationKeyConfig.DEBUG_KEY_INTERVAL, intervalUpate);
    editor.putInt(DebugLocationKeyConfig.DEBUG_KEY_FAST_INTERVAL, fastIntervalUpate);
    editor.putInt(DebugLocationKeyConfig.DEBUG_KEY_DISPLACEMENT, displacementUpdate);
    editor.putBoolean(DebugLocationKeyConfig.DEBUG_KEY_MODEL, isDebugModel);
    editor.putBoolean(DebugLocationKeyConfig.DEBUG_KEY_SHOW_RAW_LOCATION, isShowRawLocation);
    editor.apply();
  }

  public static void startDebug(Context context) {
    try {
      Intent intent = new Intent();
      // The target is named by a string, so an activity that is not present only shows up at run
      // time, as an exception from startActivity.
      intent.setComponent(new ComponentName(context, "ai.garvevel.navigation.debug.ui.GarveVelNavDebugActivity"));
      context.startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(context, "unavailable just for test", Toast.LENGTH_SHORT).show();
    }
  }

  public static void startNavigationRecordPage(Context context) {
    try {
      Intent intent = new Intent();
      // Uses the same guarded launch as startDebug, aimed at the recording screen.
      intent.setComponent(new ComponentName(context, "ai.garvevel.navigation.debug.ui.DebugNavigationRecordActivity"));
      context.startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(context, "unavailable just for test", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * check if it is debug model
   */
  public static boolean isDebugModel(Context context) {
    // Rereads the preferences on every call, so the result follows the latest
    // setDebugLocationConfig write.
    DebugLocationConfig debugLocationConfig = getDebugLocationConfig(context);
    return debugLocationConfig.isDebugModel();
  }

  /**
   * Returns false when the key is absent; setDebugLocationConfig never changes this flag.
   */
  public static boolean isRecordNavigation(Context context) {
    DebugLocationConfig debugLocationConfig = getDebugLocationConfig(context);
    return debugLocationConfig.isRecordNavigation();
  }

  public static boolean isShowRawLocation(Context context) {
    DebugLocationConfig debugLocationConfig = getDebugLocationConfig(context);
    return debugLocationConfig.isShowRawLocation();
  }

  /**
   * Only returns the class name and launches nothing, leaving the caller to build the intent.
   */
  public static String getDebugNavActivityPath() {
    return "ai.garvevel.navigation.debug.ui.DebugGarvevelNavActivity";
  }

  public static void startInstructDebugActivity(Context context) {
    try {
      Intent intent = new Intent();
      // Uses the same guarded launch as startDebug, aimed at the instruction debug screen.
      intent.setComponent(new ComponentName(context, "ai.garvevel.navigation.instruction_debug.InstructionDebugActivity"));
      context.startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(context, "unavailable just for test", Toast.LENGTH_SHORT).show();
    }

  }

  /**
   * Returns true both when the preferences object is null and when the key is unset.
   */
  public static boolean useDeadReckoningRoute(Context context) {
    SharedPreferences nbSharedPrefs = context.getSharedPreferences(
            "navigation_view_prefs",Context.MODE_PRIVATE);
    if (nbSharedPrefs == null) {
      return true;
    } else {
      return nbSharedPrefs.getBoolean(DebugReckoning.DEBUG_KEY_DEAD_RECKONING_ROUTE, true);
    }
  }

  /**
   * Follows the same pattern and true default as useDeadReckoningRoute, keyed by the location
   * switch.
   */
  public static boolean isDeadReckoningLocation(Context context) {
    SharedPreferences nbSharedPrefs = context.getSharedPreferences(
            "navigation_view_prefs",Context.MODE_PRIVATE);
    if (nbSharedPrefs == null) {
      return true;
    } else {
      return nbSharedPrefs.getBoolean(DebugReckoning.DEBUG_KEY_DEAD_RECKONING_LOCATION, true);
    }
  }

  /**
   * Unlike the other two dead-reckoning checks, this one returns false in both fallback cases.
   */
  public static boolean getDeadReckoningSpeedType(Context context) {
    SharedPreferences nbSharedPrefs = context.getSharedPreferences(
            "navigation_view_prefs",Context.MODE_PRIVATE);
    if (nbSharedPrefs == null) {
      return false;
    } else {
      return nbSharedPrefs.getBoolean(DebugReckoning.DEBUG_KEY_DEAD_RECKONING_SPEED_TYPE, false);
    }
  }
}
