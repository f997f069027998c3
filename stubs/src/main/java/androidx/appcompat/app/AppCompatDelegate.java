// Stand-in for androidx.appcompat's AppCompatDelegate (AndroidX appcompat AAR, which can't run here
// without its resources). Only the local night mode: kept per activity class, as AppCompat keeps it
// across recreation, and a change recreates the activity, which then starts in that mode.
package androidx.appcompat.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class AppCompatDelegate {
    public static final int MODE_NIGHT_FOLLOW_SYSTEM = -1;
    public static final int MODE_NIGHT_UNSPECIFIED = -100;
    public static final int MODE_NIGHT_NO = 1;
    public static final int MODE_NIGHT_YES = 2;

    private static final Map<String, Integer> LOCAL_NIGHT_MODES = new HashMap<>();

    private final Activity activity;

    AppCompatDelegate(Activity activity) {
        this.activity = activity;
    }

    static synchronized int localNightMode(Class<?> activityClass) {
        Integer mode = LOCAL_NIGHT_MODES.get(activityClass.getName());
        return mode == null ? MODE_NIGHT_UNSPECIFIED : mode;
    }

    public void setLocalNightMode(int mode) {
        int current;
        synchronized (AppCompatDelegate.class) {
            current = localNightMode(activity.getClass());
            LOCAL_NIGHT_MODES.put(activity.getClass().getName(), mode);
        }
        if (current != mode) {
            activity.recreate();
        }
    }
}
