package ai.garvevel.navigation.ui.instruction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.core.navigation.SessionFixture;
import ai.garvevel.navigation.ui.NavLauncherConfig;
import ai.garvevel.navigation.ui.NavigationScreen;
import ai.garvevel.navigation.ui.R;
import ai.garvevel.navigation.ui.instruction.turnlane.TurnLaneView;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The banner of the navigation screen. */
@RunWith(RobolectricTestRunner.class)
public class InstructionViewTest {
    private NavigationScreen screen;

    @After
    public void tearDown() {
        if (screen != null) {
            screen.close();
        }
    }

    @Test
    public void anUpcomingStepWithLanesShowsOneLaneViewPerLane() throws Exception {
        DirectionsRoute route = RouteWithLanes.atTheWaypoint(SessionFixture.fetchTwoLegRoute(),
                "{\"valid\":false,\"indications\":[\"left\"]}",
                "{\"valid\":true,\"indications\":[\"straight\"]}",
                "{\"valid\":true,\"indications\":[\"straight\",\"right\"]}");
        screen = NavigationScreen.launch(NavLauncherConfig.builder(route).shouldSimulateRoute(true).build());
        screen.drive(Duration.ofSeconds(2));

        RecyclerView lanes = screen.view(R.id.turnLaneRecyclerView);
        assertEquals(View.VISIBLE, lanes.getVisibility());
        assertEquals(3, lanes.getChildCount());
        boolean[] valid = new boolean[3];
        for (int i = 0; i < 3; i++) {
            valid[i] = ((TurnLaneView) lanes.getChildAt(i).findViewById(R.id.turnLaneView)).valid;
        }
        assertFalse(valid[0]);
        assertTrue(valid[1] && valid[2]);
    }
}
