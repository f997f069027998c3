package ai.garvevel.navigation.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import ai.garvevel.navigation.internal.ui.NavigationColors;

/**
 * Pauses and resumes a simulated drive. It shows "Pause" while driving and "Resume" while paused.
 */
public class PauseButton extends TextView {

    /**
     * Set by the click listener; true while the simulation is paused.
     */
    public boolean paused;

    public PauseButton(Context context) {
        this(context, null);
    }

    public PauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.nav_round_button_background);
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
        setTextColor(NavigationColors.loadColor(context, R.attr.navViewPauseColor, "navigation_view_pause_color"));
        int background = NavigationColors.loadColor(context, R.attr.navViewPauseBackgroundColor, "navigation_view_pause_background_color");
        // Grey while disabled, the accent while pressed, the theme colour otherwise.
        setBackgroundTintList(new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_pressed}, {}},
                new int[]{getResources().getColor(R.color.nav_button_disabled, null),
                        NavigationColors.loadColor(context, R.attr.navViewAccent, "navigation_view_accent"), background}));
        showResumed();
    }

    /**
     * The drive is paused: the button offers to resume it.
     */
    public void showPaused() {
        setText(R.string.resume);
    }

    /**
     * The drive goes on: the button offers to pause it.
     */
    public void showResumed() {
        setText(R.string.pause);
    }
}
