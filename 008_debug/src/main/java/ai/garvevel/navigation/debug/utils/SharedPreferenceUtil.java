/*
 * Reads and writes one integer setting, the camera animation duration, in the app's private
 * preferences.
 */
package ai.garvevel.navigation.debug.utils;

import android.content.Context;

/**
 * Debug settings kept in the "navigation_view_prefs" preferences.
 */
public class SharedPreferenceUtil {

    private static final String PREFS = "navigation_view_prefs";
    private static final String KEY_CUSTOM_ANIMATION_DURATION = "key_debug_custom_animation_duration";

    /**
     * Camera animation duration in milliseconds, 0 when never set.
     */
    public static int getCustomAnimationDuration(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_CUSTOM_ANIMATION_DURATION, 0);
    }

    /**
     * apply saves to disk in the background; a get right after already returns the new value from
     * memory.
     */
    public static void setCustomAnimationDuration(Context context, int duration) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(KEY_CUSTOM_ANIMATION_DURATION, duration).apply();
    }
}
