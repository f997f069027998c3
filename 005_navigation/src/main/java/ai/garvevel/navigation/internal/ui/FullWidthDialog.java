/*
 * Configures a centred dialog window with no title bar and no decor padding, 70% of the display
 * width wide and as tall as its content.
 */
package ai.garvevel.navigation.internal.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Centred dialog whose window is 70% of the screen width and wraps content height.
 */
public final class FullWidthDialog extends Dialog {
    public FullWidthDialog(Context context, int themeResId) {
        super(context, themeResId);
        Window window = getWindow();
        if (window != null) {
            // This must run before any content is added, because the window refuses feature
            // requests after that.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setGravity(Gravity.CENTER);

            View decorView = window.getDecorView();
            decorView.setPadding(0, 0, 0, 0);

            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // The width is truncated to int, so a display 1080 pixels wide gives 756.
            layoutParams.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.7);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }
    }
}
