package ai.garvevel.navigation.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import ai.garvevel.navigation.internal.ui.NavigationColors;

/**
 * Mutes and unmutes the voice guidance. It shows "Mute" while voice is on and "Unmute" while muted.
 */
public class SoundButton extends TextView {

    private boolean muted;

    public SoundButton(Context context) {
        this(context, null);
    }

    public SoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.nav_round_button_background);
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
        setTextColor(NavigationColors.loadColor(context, R.attr.navViewSoundColor, "navigation_view_sound_color"));
        int background = NavigationColors.loadColor(context, R.attr.navViewSoundBackgroundColor, "navigation_view_sound_background_color");
        // Grey while disabled, the accent while pressed, the theme colour otherwise.
        setBackgroundTintList(new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_pressed}, {}},
                new int[]{getResources().getColor(R.color.nav_button_disabled, null),
                        NavigationColors.loadColor(context, R.attr.navViewAccent, "navigation_view_accent"), background}));
        setText(R.string.mute);
    }

    /**
     * Flips the state and returns the new one: true when muted now.
     */
    public boolean toggleMute() {
        muted = !muted;
        setText(muted ? R.string.unmute : R.string.mute);
        return muted;
    }

    public boolean isMuted() {
        return muted;
    }
}
