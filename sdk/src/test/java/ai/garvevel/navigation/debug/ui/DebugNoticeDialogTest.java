/*
 * Checks that the location settings dialog opens showing the values saved in
 * navigation_view_prefs, with defaults where none are saved, and that changes made on it are saved
 * when confirmed. The test writes one interval into the preferences, clears the static record
 * flag, and shows the dialog. It then moves two sliders with synthetic touches, ticks the record
 * box and confirms. Last, it reads the result back through DebugTools.getDebugLocationConfig and
 * NavDataManager, the places the navigation reads its debug settings from.
 */
package ai.garvevel.navigation.debug.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.garvevel.navigation.core.deubg.DebugTools;
import ai.garvevel.navigation.core.deubg.model.DebugLocationConfig;
import ai.garvevel.navigation.debug.R;
import ai.garvevel.navigation.debug.data.NavDataManager;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import com.google.android.material.slider.Slider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The location settings dialog of the debug navigation screen. */
@RunWith(RobolectricTestRunner.class)
public class DebugNoticeDialogTest {

    @Test
    public void savesEachChangeWhereTheNavigationReadsItsDebugSettings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Written before the dialog is created, so the 1200 ms shown below can only have come from
        // the preferences.
        activity.getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE).edit()
                .putInt("key_interval_update", 1200).commit();
        // The flag is static and outlives the dialog, so it is cleared first; otherwise the final
        // assertion could pass on state left by earlier code.
        NavDataManager.changeRecordNavigationState(false);

        DebugNoticeDialog dialog = new DebugNoticeDialog(activity);
        dialog.show();
        // Runs the work queued on the main thread, so the views hold their bound values before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Stored values and the defaults are shown.
        assertEquals(1200f, ((Slider) dialog.findViewById(R.id.debug_sk_interval)).getValue(), 0f);
        assertEquals("1200ms", ((TextView) dialog.findViewById(R.id.debug_tv_interval)).getText().toString());
        // Nothing is saved for the fast interval or the distance, so 500 and "0m" are the dialog's
        // defaults.
        assertEquals(500f, ((Slider) dialog.findViewById(R.id.debug_sk_fast_interval)).getValue(), 0f);
        assertEquals("0m", ((TextView) dialog.findViewById(R.id.debug_tv_min_displance)).getText().toString());

        drag(dialog.findViewById(R.id.debug_sk_fast_interval), 2000);
        drag(dialog.findViewById(R.id.debug_sk_min_displace), 10);
        // Turns recording on, because it was cleared above; the last two assertions check this
        // click.
        dialog.findViewById(R.id.debug_cb_record_flag).performClick();
        dialog.findViewById(R.id.debug_confirm).performClick();

        assertFalse(dialog.isShowing());
        DebugLocationConfig config = DebugTools.getDebugLocationConfig(activity);
        // The interval was not touched, and it is still saved with its loaded value of 1200.
        assertEquals(1200, config.getInterVal());
        assertEquals(2000, config.getFastInterval());
        assertEquals(10, config.getDisplacement());
        assertTrue(config.isRecordNavigation());
        assertTrue(NavDataManager.isRecordNavigation);
    }

    /**
     * Converts a value to an x position inside the padded track. For example, a 1000 px wide
     * slider with no padding and a range of 0 to 5000 gives x = 2000 / 5000 × 1000 = 400 for the
     * value 2000.
     */
    private static void drag(Slider slider, float value) {
        float inner = slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight();
        float x = slider.getPaddingLeft() + (value - slider.getValueFrom()) / (slider.getValueTo() - slider.getValueFrom()) * inner;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time count as a tap, and the slider jumps to that
        // point; y = 1 keeps the touch inside the view.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
    }
}
