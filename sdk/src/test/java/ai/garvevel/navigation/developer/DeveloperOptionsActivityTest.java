/*
 * Covers the developer options list opened through DeveloperLauncher. Each test first opens the
 * screen from the recorded intent, then finds rows by their label, drags sliders or clicks
 * switches, and checks both navigation_view_prefs and the row views. The first test then starts
 * navigation from the same screen and checks that the saved radius reaches the engine config of
 * GarvevelNavActivity. The second test changes two rows and presses Reset. After confirming, it
 * polls the main looper while the defaults are written on another thread, then checks that both
 * the preferences and the rows show the defaults again.
 */
package ai.garvevel.navigation.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.core.developer.DeveloperLauncher;
import ai.garvevel.navigation.core.navigation.SessionFixture;
import ai.garvevel.navigation.ui.GarvevelNavActivity;
import ai.garvevel.navigation.ui.NavLauncherConfig;
import ai.garvevel.navigation.ui.NavigationLauncher;
import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.slider.Slider;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** DeveloperOptionsActivity opened by DeveloperLauncher: option rows saved to navigation_view_prefs, Reset. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperOptionsActivityTest {
    /**
     * The same preference file the screen writes to, read directly so the tests see what it saved.
     */
    private SharedPreferences prefs;
    private DeveloperOptionsActivity activity;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DeveloperLauncher.launchDeveloperOptionsActivity(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // visible() attaches the window, so the list lays out its rows and the sliders get a
        // width; drag needs that width to place its touch.
        activity = Robolectric.buildActivity(DeveloperOptionsActivity.class, intent).setup().visible().get();
        // Lets the adapter bind the rows before row() searches them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void draggingASliderRowSavesItAndTheNavigationScreenUsesIt() throws Exception {
        View row = row("Maneuver zone radius");
        drag(row.findViewById(R.id.numberSeekbar), 70);

        assertEquals(70f, prefs.getFloat("navigation_maneuver_zone_radius", 0f), 0f);
        // The row label shows the float value with one decimal and a metre suffix: 70 becomes
        // "70.0m".
        assertEquals("70.0m", ((TextView) row.findViewById(R.id.seekBarValue)).getText().toString());

        DirectionsRoute route = SessionFixture.fetchTwoLegRoute();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SessionFixture.bindableService();
        // Launched from the options screen. The recorded intent is then used to build the
        // navigation screen, which reads the saved preferences.
        NavigationLauncher.startNavigation(activity, NavLauncherConfig.builder(route).build());
        GarvevelNavActivity navigation = Robolectric.buildActivity(GarvevelNavActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Reads the radius from the engine config of the running navigation, not from the
        // preferences, to prove the saved value was applied.
        assertEquals(70f, navigation.getNavigationView().retrieveGarvevelNav().navEngineConfig().maneuverZoneRadius(), 0f);
    }

    /** A row controlled by a switch follows it; Reset (after confirming) restores every default. */
    @Test
    public void resetRestoresTheDefaultsOfChangedRows() throws Exception {
        // This row and the switch are changed first, so Reset has non-default values to restore.
        drag(row("Maneuver zone radius").findViewById(R.id.numberSeekbar), 70);
        ((CompoundButton) row("Off-route detection").findViewById(R.id.switchButton)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("navigation_view_off_route_enabled", true));
        // Turning the switch off also disables the slider that depends on it.
        assertFalse(sliderOf("Maximum distance off route").isEnabled());

        // Reset only opens a confirmation dialog; nothing changes until its confirm button is
        // pressed.
        activity.findViewById(R.id.resetSetting).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.findViewById(R.id.confirmBtn).performClick();
        // The defaults are written on an IO thread; the list is redrawn back on the main thread.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }

        // 40 m is the radius default and true is the off-route default, which are the values Reset
        // must write back.
        assertEquals(40f, prefs.getFloat("navigation_maneuver_zone_radius", 0f), 0f);
        assertTrue(prefs.getBoolean("navigation_view_off_route_enabled", false));
        assertEquals("40.0m", ((TextView) row("Maneuver zone radius").findViewById(R.id.seekBarValue)).getText().toString());
        assertTrue(((CompoundButton) row("Off-route detection").findViewById(R.id.switchButton)).isChecked());
        // Restoring the switch also enables the dependent slider again.
        assertTrue(sliderOf("Maximum distance off route").isEnabled());
    }

    private Slider sliderOf(String attributeName) {
        return row(attributeName).findViewById(R.id.numberSeekbar);
    }

    /**
     * Searches only the attached children, so a row scrolled out of view is not found; the error
     * gives the child count to show how many rows were searched.
     */
    private View row(String attributeName) {
        RecyclerView list = activity.findViewById(R.id.recycleViewDeveloper);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.optionsAttrName);
            // contentEquals compares with any CharSequence, so styled label text still matches.
            if (name != null && attributeName.contentEquals(name.getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + attributeName + " among " + list.getChildCount());
    }

    /** A touch that starts and ends where the slider shows the value. */
    private static void drag(Slider slider, float value) {
        // The usable track is the width minus both paddings, and the value's fraction of the range
        // is mapped onto it.
        float inner = slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight();
        float x = slider.getPaddingLeft() + (value - slider.getValueFrom()) / (slider.getValueTo() - slider.getValueFrom()) * inner;
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
        // Runs the listeners the slider posted, so the preferences and the label are updated
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
