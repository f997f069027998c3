package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.GarvevelNavActivity;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

/**
 * Static helpers for the navigation activity's status bar flags and window insets.
 */
public abstract class SystemUiHelper {

    /**
     * Lays the content out behind the status bar, without light status bar icons.
     */
    public static void clearLightStatusBar(GarvevelNavActivity activity) {
        // These flags are applied only from API 23 (M); older versions keep their current flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = activity.getWindow().getDecorView();
            // Replaces all flags, so any light status bar flag is dropped.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Lays content out behind the system bars and makes the status bar transparent. Every insets
     * pass also notifies the second activity.
     */
    public static void applyTransparentSystemBars(GarvevelNavActivity activity, final GarvevelNavActivity instructionListListener) {
        final boolean consumeBottomInset = false;
        // Retrieve the Window instance associated with the Activity
        Window window = activity.getWindow();
        View decorView = window.getDecorView();

        // Set systemUiVisibility to achieve the full-screen layout experience
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        // Set up a listener to react to changes in system window insets
        decorView.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            // Notify the provided instructionListListener that insets have been applied
            WindowInsets updatedWindowInsets = view.onApplyWindowInsets(windowInsets);
            // It receives the insets as delivered, not the adjusted ones returned below.
            instructionListListener.onApplyWindowInsets(windowInsets);

            // Keep the left, right and bottom insets and clear the top inset
            int left = updatedWindowInsets.getSystemWindowInsetLeft();
            // The top inset is zeroed so content reaches under the status bar; side insets are
            // kept.
            int top = 0;
            int right = updatedWindowInsets.getSystemWindowInsetRight();
            // consumeBottomInset is false, so the bottom inset is kept.
            int bottom = consumeBottomInset ? 0 : updatedWindowInsets.getSystemWindowInsetBottom();
            return updatedWindowInsets.replaceSystemWindowInsets(left, top, right, bottom);
        });

        // Requests window insets to be applied
        ViewCompat.requestApplyInsets(decorView);

        // Finally, make the status bar transparent
        window.setStatusBarColor(ContextCompat.getColor(activity, android.R.color.transparent));
    }

    /**
     * Lays the content out behind the status bar and uses light status bar icons.
     */
    public static void setLightStatusBar(GarvevelNavActivity activity) {
        // Same API 23 (M) limit as clearLightStatusBar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = activity.getWindow().getDecorView();

            // Replaces all flags with light status bar icons plus the fullscreen layout flag.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }
}
