package ai.garvevel.navigation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.maps.camera.CameraPosition;
import ai.garvevel.maps.core.GarvevelMap;
import ai.garvevel.navigation.core.navigation.SessionFixture;
import android.app.Dialog;
import android.view.View;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * NavigationLauncher → GarvevelNavActivity → NavigationView on a route fetched through
 * NBNavigation from the routing-server stand-in, driven by the simulation.
 */
@RunWith(RobolectricTestRunner.class)
public class GarvevelNavActivityTest {
    private NavigationScreen screen;

    @After
    public void tearDown() {
        if (screen != null) {
            screen.close();
        }
    }

    @Test
    public void simulatedTwoLegDriveShowsBannerSummaryAndBothArriveDialogs() throws Exception {
        DirectionsRoute route = SessionFixture.fetchTwoLegRoute();
        screen = NavigationScreen.launch(NavLauncherConfig.builder(route).shouldSimulateRoute(true).build());
        screen.drive(Duration.ofSeconds(2));
        assertEquals(route.legs().get(0).steps().get(0).bannerInstructions().get(0).primary().text(),
                screen.text(R.id.bannerPrimaryText));

        List<Double> remaining = new ArrayList<>();
        Dialog waypointDialog = awaitArriveDialog(remaining);
        assertEquals(View.VISIBLE, waypointDialog.findViewById(R.id.waypoint_button_container).getVisibility());
        assertTrue(remaining.toString(), remaining.size() > 5);
        for (int i = 1; i < remaining.size(); i++) {
            assertTrue(remaining.toString(), remaining.get(i) <= remaining.get(i - 1));
        }
        // Half the route (about 380 m) lies behind at the waypoint; the summary rounds to tenths of a mile.
        assertTrue(remaining.toString(), remaining.get(remaining.size() - 1) < remaining.get(0) - 200);

        waypointDialog.findViewById(R.id.waypoint_continue).performClick();
        assertFalse(waypointDialog.isShowing());
        Dialog destinationDialog = awaitArriveDialog(remaining);
        assertEquals(route.legs().get(1).steps().get(0).bannerInstructions().get(0).primary().text(),
                screen.text(R.id.bannerPrimaryText));
        View waypointButtons = destinationDialog.findViewById(R.id.waypoint_button_container);
        assertTrue(waypointButtons == null || waypointButtons.getVisibility() != View.VISIBLE);
        assertFalse(screen.activity.isFinishing());

        destinationDialog.findViewById(R.id.nav_dialog_done_button).performClick();
        assertTrue(screen.activity.isFinishing());
    }

    /**
     * Overview frames the route and shows recenter, which brings the camera back to following;
     * left alone, it returns by itself after ten seconds.
     */
    @Test
    public void overviewShowsRecenterWhichReturnsToFollowing() throws Exception {
        screen = NavigationScreen.launch(NavLauncherConfig.builder(SessionFixture.fetchTwoLegRoute())
                .shouldSimulateRoute(true).build());
        screen.drive(Duration.ofSeconds(2));
        View recenter = screen.view(R.id.recenterBtn);
        GarvevelMap map = screen.activity.getNavigationView().retrieveNavGarvevelMap().retrieveMap();
        CameraPosition following = map.getCameraPosition();
        assertNotEquals(View.VISIBLE, recenter.getVisibility());

        screen.view(R.id.routeOverviewBtn).performClick();
        screen.drive(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, recenter.getVisibility());
        assertTrue(map.getCameraPosition().zoom < following.zoom);

        recenter.performClick();
        screen.drive(Duration.ofSeconds(1));
        assertNotEquals(View.VISIBLE, recenter.getVisibility());
        assertEquals(following.zoom, map.getCameraPosition().zoom, 1.5);

        screen.view(R.id.routeOverviewBtn).performClick();
        screen.drive(Duration.ofSeconds(11));
        assertNotEquals(View.VISIBLE, recenter.getVisibility());
        assertEquals(following.zoom, map.getCameraPosition().zoom, 1.5);
    }

    @Test
    public void backClosesTheOpenInstructionListFirstAndCancelEndsNavigation() throws Exception {
        screen = NavigationScreen.launch(NavLauncherConfig.builder(SessionFixture.fetchTwoLegRoute())
                .shouldSimulateRoute(true).build());
        screen.drive(Duration.ofSeconds(2));
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(screen.view(R.id.summaryBottomSheet));

        screen.view(R.id.summaryPeekLayout).performClick();
        screen.drive(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        screen.activity.onBackPressed();
        screen.drive(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        assertFalse(screen.activity.isFinishing());

        screen.view(R.id.cancelBtn).performClick();
        assertTrue(screen.activity.isFinishing());
    }

    /** Drives until an arrive dialog shows, noting the summary's remaining distance in metres. */
    private Dialog awaitArriveDialog(List<Double> remaining) {
        Dialog before = ShadowDialog.getLatestDialog();
        for (int second = 0; second < 90; second++) {
            screen.drive(Duration.ofSeconds(1));
            remaining.add(meters(screen.text(R.id.distanceRemainingText)));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != before && dialog.isShowing()) {
                return dialog;
            }
        }
        throw new AssertionError("no arrive dialog; remaining " + remaining);
    }

    /** "0.4 mi", "510 ft", "1.2 km" or "300 m" in metres. */
    private static double meters(String distance) {
        String[] parts = distance.trim().split("\\s+");
        double value = Double.parseDouble(parts[0].replace(",", ""));
        switch (parts[1]) {
            case "mi":
                return value * 1609.344;
            case "ft":
                return value * 0.3048;
            case "km":
                return value * 1000;
            default:
                return value;
        }
    }
}
