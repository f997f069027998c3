/*
 * A text view that sets its own text, white text colour, centred gravity, background and padding
 * in code. These values are set after the superclass reads the attributes, so they replace any
 * given in the layout for the same properties.
 */
package ai.garvevel.navigation.ui.view;

import ai.garvevel.navigation.ui.R;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Notice shown while the device has no GPS fix (dead-reckoned positions).
 */
public class GpsSearchingNoticeView extends TextView {

    public GpsSearchingNoticeView(Context context) {
        this(context, null);
    }

    public GpsSearchingNoticeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(R.string.gps_searching);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.nav_gps_notice_background);
        // Padding of 16 dp across and 8 dp down converted to pixels; at density 2.0 that is 32 and
        // 16 pixels, rounded to whole pixels.
        int horizontal = Math.round(16 * getResources().getDisplayMetrics().density);
        int vertical = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(horizontal, vertical, horizontal, vertical);
    }
}
