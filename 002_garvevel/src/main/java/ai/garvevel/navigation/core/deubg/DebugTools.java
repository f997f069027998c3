/*
 * Reads and writes navigation debug settings kept in the private "navigation_view_prefs"
 * preferences, and opens debug screens by class name. getDebugLocationConfig is the one reader
 * that packs the location-update values and debug flags into a DebugLocationConfig. isDebugModel,
 * isRecordNavigation and isShowRawLocation each call it again, so every check rereads the stored
 * values. setDebugLocationConfig writes the same keys back, and the dead-reckoning getters read
 * their own flags with fixed defaults.
 */
package ai.garvevel.navigation.core.deubg;

import ai.garvevel.navigation.core.deubg.model.DebugLocationConfig;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

public class DebugTools {
    /**
     * Set through setupMockDebugLocationConfig and read only by getDebugLocationConfig, which
     * returns it only when the context gives back no preferences object.
     */
    public static DebugLocationConfig mockDebugLocationConfig;

    public static void setupMockDebugLocationConfig(DebugLocationConfig debugLocationConfig) {
        mockDebugLocationConfig = debugLocationConfig;
    }

    public static DebugLocationConfig getDebugLocationConfig(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE);
        // The mock wins only when a mock is set and no preferences are available; with a real
        // preferences object the stored values are always used, even if a mock is set.
        if (mockDebugLocationConfig != null && sharedPreferences == null) {
            return mockDebugLocationConfig;
        }
        // Missing keys fall back to 500, 500 and 0 for the integers and to false for all three
        // flags, so a fresh install yields new DebugLocationConfig(false, 500, 500, 0, false) with
        // raw location off.
        int interval = sharedPreferences.getInt("key_interval_update", 500);
        int fastInterval = sharedPreferences.getInt("key_fast_interval", 500);
        int displacement = sharedPreferences.getInt("key_displacement_update", 0);
        boolean debugModel = sharedPreferences.getBoolean("key_debug_model", false);
        boolean showRawLocation = sharedPreferences.getBoolean("key_show_raw_location", false);
        boolean recordNavigation = sharedPreferences.getBoolean("key_debug_navigation_record", false);
        DebugLocationConfig debugLocationConfig = new DebugLocationConfig(debugModel, interval, fastInterval, displacement, recordNavigation);
        // showRawLocation is not a constructor argument, so it has to be set after construction.
        debugLocationConfig.setShowRawLocation(showRawLocation);
        return debugLocationConfig;
    }

    /**
     * Writes five of the six keys that getDebugLocationConfig reads; the navigation-record key
     * keeps its stored value. apply() writes to disk asynchronously, but a read right after on the
     * same preferences sees the new values in memory.
     */
    public static void setDebugLocationConfig(Context context,
                                              boolean isDebugModeOpen,
                                              int interval,
                                              int fastestInterval,
                                              int displacement,
                                              boolean showRawLocation) {
        SharedPreferences sp = context.getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("key_interval_update", interval);
        editor.putInt("key_fast_interval", fastestInterval);
        editor.putInt("key_displacement_update", displacement);
        editor.putBoolean("key_debug_model", isDebugModeOpen);
        editor.putBoolean("key_show_raw_location", showRawLocation);
        editor.apply();
    }

    /**
     * Starts the activity by explicit component name, so it only opens when that class is packaged
     * in the app; if startActivity throws, the stack trace is printed and a short toast is shown
     * instead of crashing.
     */
    public static void startDebug(Context context) {
        try {
            Intent intent = new Intent();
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
            intent.setComponent(new ComponentName(context, "ai.garvevel.navigation.debug.ui.DebugNavigationRecordActivity"));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "unavailable just for test", Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isDebugModel(Context context) {
        return getDebugLocationConfig(context).isDebugModel();
    }

    public static boolean isRecordNavigation(Context context) {
        return getDebugLocationConfig(context).isRecordNavigation();
    }

    public static boolean isShowRawLocation(Context context) {
        return getDebugLocationConfig(context).isShowRawLocation();
    }

    public static String getDebugNavActivityPath() {
        return "ai.garvevel.navigation.debug.ui.DebugGarvevelNavActivity";
    }

    public static void startInstructDebugActivity(Context context) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(context, "ai.garvevel.navigation.instruction_debug.InstructionDebugActivity"));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "unavailable just for test", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Defaults to true both when the key is absent and when no preferences object is returned;
     * isDeadReckoningLocation behaves the same, while getDeadReckoningSpeedType defaults to false.
     */
    public static boolean useDeadReckoningRoute(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return true;
        }
        return sharedPreferences.getBoolean("key_debug_dead_reckoning_route", true);
    }

    public static boolean isDeadReckoningLocation(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return true;
        }
        return sharedPreferences.getBoolean("debug_key_dead_reckoning_location", true);
    }

    public static boolean getDeadReckoningSpeedType(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return false;
        }
        return sharedPreferences.getBoolean("debug_key_dead_reckoning_speed_type", false);
    }
}
