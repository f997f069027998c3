package ai.garvevel.navigation.ui.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

/**
 * Lays an activity out behind a transparent status bar and picks the colour of the status bar
 * icons.
 */
public final class StatusBarUtils {

    private StatusBarUtils() {
    }

    /**
     * Makes the status bar transparent with the content under it; each insets pass goes to the
     * listener, and the top inset is dropped so the content reaches the top edge.
     */
    public static void transparentStatusBar(Activity activity, final OnWindowInsetsChange listener) {
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        decorView.setOnApplyWindowInsetsListener((view, insets) -> {
            WindowInsets applied = view.onApplyWindowInsets(insets);
            if (listener != null) {
                listener.onApplyWindowInsets(insets);
            }
            return applied.replaceSystemWindowInsets(applied.getSystemWindowInsetLeft(), 0,
                    applied.getSystemWindowInsetRight(), applied.getSystemWindowInsetBottom());
        });
        decorView.requestApplyInsets();
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Dark content under the bar: light status bar icons.
     */
    public static void setDarkMode(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Light content under the bar: dark status bar icons.
     */
    public static void setLightMode(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Receives the window insets of the activity.
     */
    public interface OnWindowInsetsChange {
        void onApplyWindowInsets(WindowInsets windowInsets);
    }
}
