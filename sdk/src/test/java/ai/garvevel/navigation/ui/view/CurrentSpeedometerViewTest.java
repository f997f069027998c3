/*
 * Feeds a CurrentSpeedometerView the way navigation would. start fetches a two-leg route, adds a
 * speed limit and the chosen unit, hands the route to a GarvevelNav, and wires the view to a
 * SpeedometerProgressListener. fixAt moves metersAlong forward by one second of travel, builds a
 * fix there, computes its progress through NavigationState, passes both to the listener, and then
 * lets one second pass on the main looper. The tests read the speed and unit text, and treat white
 * speed text as the speeding state. The last test instead checks how camera listeners are
 * registered as views attach and detach.
 */
package ai.garvevel.navigation.ui.view;

import static ai.garvevel.navigation.core.navigation.SessionFixture.KEY;
import static ai.garvevel.navigation.core.navigation.SessionFixture.gpsFix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.RoadInfo;
import ai.garvevel.kits.directions.models.RoadInfoMaxSpeed;
import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.core.navigation.NavEngineConfig;
import ai.garvevel.navigation.core.navigation.SessionFixture;
import ai.garvevel.navigation.internal.core.NavigationState;
import ai.garvevel.navigation.internal.ui.SpeedometerProgressListener;
import ai.garvevel.navigation.ui.R;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;
import android.widget.FrameLayout;
import androidx.appcompat.app.AppCompatActivity;
import java.time.Duration;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The speedometer fed as GarvevelNav feeds it (SpeedometerProgressListener with each fix and its
 * progress on a fetched route whose road info carries a speed limit over the whole route).
 */
@RunWith(RobolectricTestRunner.class)
public class CurrentSpeedometerViewTest {
    private final GarvevelNav nav = new GarvevelNav(RuntimeEnvironment.getApplication(), KEY,
            NavEngineConfig.builder().build());
    private final NavigationState state = new NavigationState();
    private DirectionsRoute route;
    private CurrentSpeedometerView view;
    private SpeedometerProgressListener listener;
    /**
     * Distance along the route, accumulated across fixes; it starts at 0, so the first fixAt(10)
     * lands 10 m in.
     */
    private double metersAlong;

    private void start(String unit, double limitKmh) throws Exception {
        DirectionsRoute fetched = SessionFixture.fetchTwoLegRoute();
        // The limit value is the km/h figure passed to start.
        RoadInfo roadInfo = RoadInfo.builder().maxSpeed(Collections.singletonList(
                RoadInfoMaxSpeed.builder().offset(0.0).length(1000.0).value(limitKmh).build())).build();
        route = fetched.toBuilder().roadInfo(roadInfo)
                .routeOptions(fetched.routeOptions().toBuilder().unit(unit).build()).build();
        nav.updateRoute(route);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.NavigationViewLight);
        view = new CurrentSpeedometerView(activity);
        view.onNavigationInit(nav);
        listener = new SpeedometerProgressListener(view);
    }

    /** One fix a second at this speed (m/s), each further along the route. */
    private void fixAt(float speed) {
        // Fixes are one second apart, so the speed in m/s is also the metres added per fix.
        metersAlong += speed;
        Location fix = gpsFix(route, metersAlong, speed, 5);
        listener.onProgressChange(fix, state.computeProgress(nav, fix));
        // Lets one second elapse so the posted view updates run and the clock keeps pace with the
        // fix spacing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private boolean speeding() {
        // The tests treat white speed text as the speeding state.
        return view.speedText.getCurrentTextColor() == Color.WHITE;
    }

    @Test
    public void showsTheFixSpeedInKmhAndTheSpeedingStateAboveTheLimit() throws Exception {
        start("metric", 50);
        fixAt(10);
        // 10 m/s × 3.6 = 36 km/h.
        assertEquals("36", view.speedText.getText().toString());
        assertEquals("km/h", view.unitText.getText().toString());
        assertFalse(speeding());

        // The shown speed follows the faster fixes smoothly and passes the limit.
        for (int i = 0; i < 3; i++) {
            // 20 m/s is 72 km/h; after three such fixes the smoothed value must be above 50.
            fixAt(20);
        }
        assertTrue(Integer.parseInt(view.speedText.getText().toString()) > 50);
        assertTrue(speeding());
    }

    /** The 60 km/h limit becomes 37 mph, snapped to 35: 16.5 m/s (37 mph) is above it. */
    @Test
    public void onAnImperialRouteSpeedAndLimitAreInMph() throws Exception {
        start("imperial", 60);
        fixAt(16.5f);
        // 16.5 m/s × 3600 / 1609.344 ≈ 36.9, which shows as 37 mph.
        assertEquals("37", view.speedText.getText().toString());
        assertEquals("mph", view.unitText.getText().toString());
        assertTrue(speeding());
    }

    @Test
    public void whenFixesStopTheSpeedHoldsSixSecondsThenFallsToZero() throws Exception {
        start("metric", 50);
        fixAt(10);
        // Five seconds after the fix, the last speed is still shown; fifteen seconds later it has
        // dropped to zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("36", view.speedText.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("0", view.speedText.getText().toString());
    }

    @Test
    public void speedometersListenToTheNavigationOnlyWhileAttachedAndOnceEach() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.NavigationViewLight);
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        content.addView(new CurrentSpeedometerView(activity));
        content.addView(new LimitedSpeedometerView(activity));
        // Listeners already registered on the navigation, before either view is initialised.
        int before = nav.getEventDispatcher().cameraListeners.size();

        // The view model hands the same navigation on again, as after a new observer is added.
        for (int i = 0; i < 2; i++) {
            ((CurrentSpeedometerView) content.getChildAt(0)).onNavigationInit(nav);
            ((LimitedSpeedometerView) content.getChildAt(1)).onNavigationInit(nav);
        }
        // Each view is initialised twice but adds only one listener.
        assertEquals(before + 2, nav.getEventDispatcher().cameraListeners.size());

        CurrentSpeedometerView current = (CurrentSpeedometerView) content.getChildAt(0);
        LimitedSpeedometerView limited = (LimitedSpeedometerView) content.getChildAt(1);
        // Detaching the views removes their listeners.
        content.removeAllViews();
        assertEquals(before, nav.getEventDispatcher().cameraListeners.size());

        content.addView(current);
        content.addView(limited);
        // Attaching the same views again registers one listener each once more.
        assertEquals(before + 2, nav.getEventDispatcher().cameraListeners.size());
    }
}
