/*
 * Checks that choosing a new route colour saves it and redraws the route line in that colour. The
 * test first does the setup a host app does: the map instance, a local base address, location
 * permissions and the service. It then opens the style screen from the intent DeveloperLauncher
 * records and compares the colour on the Route row with the line-color of the route layer. Next it
 * picks a colour in ColorPickerDialog by touch and confirms. It checks the saved preference and
 * the row, then opens the restarted screen from its recorded intent and checks that the layer's
 * colour follows the choice.
 */
package ai.garvevel.navigation.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.garvevel.maps.Garvevel;
import ai.garvevel.maps.style.expressions.Expression;
import ai.garvevel.maps.style.layers.Layer;
import ai.garvevel.navigation.core.developer.DeveloperLauncher;
import ai.garvevel.navigation.core.navigation.SessionFixture;
import ai.garvevel.navigation.ui.NavigationView;
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.skydoves.colorpickerview.ColorPickerView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** RouteLineStyleActivity: a colour row opens ColorPickerDialog and the route line is redrawn in the choice. */
@RunWith(RobolectricTestRunner.class)
public class RouteLineStyleActivityTest {
    /**
     * The id of the map style layer that draws the route line, as read by lineColor.
     */
    private static final String ROUTE_LAYER = "nbmap-navigation-route-layer";

    @Test
    public void choosingAColourRedrawsTheRouteLayerInIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What the host app sets up before it opens the screen.
        Garvevel.getInstance(app, SessionFixture.KEY);
        Garvevel.setBaseUri("http://127.0.0.1:9");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SessionFixture.bindableService();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DeveloperLauncher.launchRouteLineStyleActivity(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        RouteLineStyleActivity screen = open(intent);
        // The row shows the colour the route line is drawn in.
        String shown = colorOf(screen);
        String before = lineColor(screen);
        // The check uses contains, not equals, because the layer value is compared through its
        // string form and may hold more than the single colour expression.
        assertTrue(before, before.contains(Expression.color(Color.parseColor(shown)).toString()));

        // Clicking the row opens the picker dialog, which is then taken as the latest dialog.
        row(screen, "Route").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        ColorPickerView colors = picker.findViewById(R.id.colorPickerView);
        // A picker that has not been laid out would put the touch below at x = 0, so its width is
        // checked first.
        assertTrue("picker width " + colors.getWidth(), colors.getWidth() > 0);
        // A touch a third of the way across the top edge selects a colour there; the next
        // assertions require it to differ from the one shown.
        touch(colors, colors.getWidth() / 3f, 0);
        // The choice is saved only when the select button is pressed.
        picker.findViewById(R.id.select_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String chosen = app.getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE)
                .getString("navigation_view_route_color", null);
        assertNotNull(chosen);
        assertNotEquals(shown, chosen);
        // The row shows the new colour at once, before the restart.
        assertEquals(chosen, colorOf(screen));
        // The screen restarts itself to redraw the route line.
        assertTrue(screen.isFinishing());
        RouteLineStyleActivity restarted = open(shadowOf(screen).getNextStartedActivity());
        String after = lineColor(restarted);
        assertTrue(after, after.contains(Expression.color(Color.parseColor(chosen)).toString()));
    }

    private static RouteLineStyleActivity open(Intent intent) {
        // visible() attaches the window so the map view is laid out.
        RouteLineStyleActivity activity = Robolectric.buildActivity(RouteLineStyleActivity.class, intent).setup().visible().get();
        // Twenty steps of 100 ms give the map 2 s of looper time to load its style and add the
        // route layer before lineColor reads it.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return activity;
    }

    private static String lineColor(RouteLineStyleActivity activity) {
        NavigationView view = activity.findViewById(R.id.navigationView);
        // Reached through the navigation view's map. The assertion fails if the style has no route
        // layer yet.
        Layer layer = view.retrieveNavGarvevelMap().retrieveMap().getStyle().getLayer(ROUTE_LAYER);
        assertNotNull("no route layer", layer);
        // String.valueOf turns any property value, an expression or a plain value, into a string
        // to search.
        return String.valueOf(layer.getProperty("line-color").getValue());
    }

    private static String colorOf(RouteLineStyleActivity activity) {
        return ((TextView) row(activity, "Route").findViewById(R.id.colorValue)).getText().toString();
    }

    private static View row(RouteLineStyleActivity activity, String attributeName) {
        RecyclerView list = activity.findViewById(R.id.routeLineStyle);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.optionsAttrName);
            // contentEquals compares with any CharSequence, so styled label text still matches.
            if (name != null && attributeName.contentEquals(name.getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + attributeName);
    }

    private static void touch(View view, float x, float y) {
        // A down and an up at the same point and time act as one tap at (x, y).
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
