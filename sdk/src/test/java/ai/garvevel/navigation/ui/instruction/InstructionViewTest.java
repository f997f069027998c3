/*
 * Launches the navigation screen on a simulated, fetched route that has been edited to carry extra
 * banner data, drives it, and inspects the banner views. The lane test uses RouteWithLanes to put
 * three lanes on the first leg's last step. The shield test rewrites the primary banner of the
 * first step as an icon component followed by a text component. tearDown closes whatever screen a
 * test opened, so its activity does not outlive the test.
 */
package ai.garvevel.navigation.ui.instruction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.RouteLeg;
import ai.garvevel.kits.directions.models.instruction.BannerComponents;
import ai.garvevel.kits.directions.models.instruction.BannerInstructions;
import ai.garvevel.kits.directions.models.instruction.ComponentBuilder;
import ai.garvevel.navigation.internal.ui.BannerImageCache;
import ai.garvevel.navigation.core.navigation.SessionFixture;
import ai.garvevel.navigation.ui.NavLauncherConfig;
import ai.garvevel.navigation.ui.NavigationScreen;
import ai.garvevel.navigation.ui.R;
import ai.garvevel.navigation.ui.instruction.turnlane.TurnLaneView;
import android.os.Looper;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The banner of the navigation screen. */
@RunWith(RobolectricTestRunner.class)
public class InstructionViewTest {
    /**
     * Stays null until a test launches the screen, which is why tearDown checks it.
     */
    private NavigationScreen screen;

    @After
    public void tearDown() {
        if (screen != null) {
            screen.close();
        }
    }

    @Test
    public void anUpcomingStepWithLanesShowsOneLaneViewPerLane() throws Exception {
        // The first lane is invalid and points left; the other two are valid, one straight and one
        // straight or right.
        DirectionsRoute route = RouteWithLanes.atTheWaypoint(SessionFixture.fetchTwoLegRoute(),
                "{\"valid\":false,\"indications\":[\"left\"]}",
                "{\"valid\":true,\"indications\":[\"straight\"]}",
                "{\"valid\":true,\"indications\":[\"straight\",\"right\"]}");
        screen = NavigationScreen.launch(NavLauncherConfig.builder(route).shouldSimulateRoute(true).build());
        // The drive has to run before the lane list is read, because the test expects the list to
        // be filled by then.
        screen.drive(Duration.ofSeconds(2));

        RecyclerView lanes = screen.view(R.id.turnLaneRecyclerView);
        assertEquals(View.VISIBLE, lanes.getVisibility());
        // One child per lane, in the same order as the JSON strings.
        assertEquals(3, lanes.getChildCount());
        boolean[] valid = new boolean[3];
        for (int i = 0; i < 3; i++) {
            // The valid flag is read from the TurnLaneView inside each row.
            valid[i] = ((TurnLaneView) lanes.getChildAt(i).findViewById(R.id.turnLaneView)).valid;
        }
        assertFalse(valid[0]);
        assertTrue(valid[1] && valid[2]);
    }

    /** A road shield whose image can't be loaded (nothing listens at its address) leaves the banner's text whole. */
    @Test
    public void aShieldWhoseImageFailsToLoadLeavesTheRestOfTheBannerText() throws Exception {
        DirectionsRoute route = SessionFixture.fetchTwoLegRoute();
        ComponentBuilder shield = new ComponentBuilder();
        shield.text = "I-95";
        shield.type = "icon";
        // Port 1 on loopback, where nothing listens, so loading the image fails.
        shield.imageUrl = "http://127.0.0.1:1/shield.png";
        List<BannerComponents> components = Arrays.asList(shield.build(),
                BannerComponents.builder().text("North").type("text").build());
        RouteLeg leg = route.legs().get(0);
        LegStep first = leg.steps().get(0);
        List<BannerInstructions> banners = new ArrayList<>();
        // Every banner of the first step gets the same primary text, so whichever banner is shown
        // carries the shield.
        for (BannerInstructions banner : first.bannerInstructions()) {
            banners.add(banner.toBuilder().primary(banner.primary().toBuilder()
                    .text("I-95 North").components(components).build()).build());
        }
        // The step list is copied into a new list before step 0 is replaced; the leg and route are
        // then rebuilt around the edited step.
        List<LegStep> steps = new ArrayList<>(leg.steps());
        steps.set(0, first.toBuilder().bannerInstructions(banners).build());
        List<RouteLeg> legs = new ArrayList<>(route.legs());
        legs.set(0, leg.toBuilder().steps(steps).build());
        screen = NavigationScreen.launch(NavLauncherConfig.builder(route.toBuilder().legs(legs).build())
                .shouldSimulateRoute(true).build());
        screen.drive(Duration.ofSeconds(1));

        // Waits up to 500 × 10 ms = 5 s for the image cache to have no pending targets, idling the
        // main looper so the failure callback can run.
        for (int tries = 0; tries < 500 && !BannerImageCache.instance.imageTargets.isEmpty(); tries++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(BannerImageCache.instance.imageTargets.isEmpty());
        // The full primary text stays, shield text included, even though its image failed.
        assertEquals("I-95 North", screen.text(R.id.bannerPrimaryText));
    }
}
