/*
 * Launches the navigation screen through NavigationScreen on a fetched two-leg route with
 * simulated driving, advancing the drive in whole-second slices and checking what the screen shows
 * and does as it goes. Arrive dialogs are waited for by polling the latest dialog. Distances are
 * read from the summary text and converted to metres. State with no public view, such as the map's
 * move listeners, the replay engine and the route progress, is reached through fields or
 * reflection. tearDown closes every launched screen.
 */
package ai.garvevel.navigation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.RouteLeg;
import ai.garvevel.kits.directions.models.StepIntersection;
import ai.garvevel.kits.directions.models.literals.Coordinate;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.camera.CameraPosition;
import ai.garvevel.maps.core.GarvevelMap;
import ai.garvevel.navigation.core.location.replay.ReplayRouteLocationEngine;
import ai.garvevel.navigation.core.navigation.SessionFixture;
import android.app.Dialog;
import android.location.Location;
import android.view.View;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
        // Two seconds let the first banner appear; it must match the first banner instruction of
        // the first step.
        screen.drive(Duration.ofSeconds(2));
        assertEquals(route.legs().get(0).steps().get(0).bannerInstructions().get(0).primary().text(),
                screen.text(R.id.bannerPrimaryText));

        // Collects one reading per second of the summary's remaining distance, in metres; the
        // second wait appends to the same list.
        List<Double> remaining = new ArrayList<>();
        Dialog waypointDialog = awaitArriveDialog(remaining);
        assertEquals(View.VISIBLE, waypointDialog.findViewById(R.id.waypoint_button_container).getVisibility());
        // There must be more than five readings and none larger than the one before it. Equal
        // neighbours pass, since the summary is rounded.
        assertTrue(remaining.toString(), remaining.size() > 5);
        for (int i = 1; i < remaining.size(); i++) {
            assertTrue(remaining.toString(), remaining.get(i) <= remaining.get(i - 1));
        }
        // Half the route (about 380 m) lies behind at the waypoint; the summary rounds to tenths of a mile.
        assertTrue(remaining.toString(), remaining.get(remaining.size() - 1) < remaining.get(0) - 200);

        // Continue closes the waypoint dialog at once, and the drive goes on into the second leg.
        waypointDialog.findViewById(R.id.waypoint_continue).performClick();
        assertFalse(waypointDialog.isShowing());
        Dialog destinationDialog = awaitArriveDialog(remaining);
        // When the destination dialog shows, the banner still reads the second leg's first
        // instruction.
        assertEquals(route.legs().get(1).steps().get(0).bannerInstructions().get(0).primary().text(),
                screen.text(R.id.bannerPrimaryText));
        View waypointButtons = destinationDialog.findViewById(R.id.waypoint_button_container);
        // The destination dialog may lack the waypoint container or hide it; either case passes.
        assertTrue(waypointButtons == null || waypointButtons.getVisibility() != View.VISIBLE);
        // Arrival alone does not finish the activity; only the done button does.
        assertFalse(screen.activity().isFinishing());

        destinationDialog.findViewById(R.id.nav_dialog_done_button).performClick();
        assertTrue(screen.activity().isFinishing());
    }

    /** Overview frames the route and shows recenter, which brings the camera back to following. */
    @Test
    public void overviewShowsRecenterWhichReturnsToFollowing() throws Exception {
        screen = NavigationScreen.launch(NavLauncherConfig.builder(SessionFixture.fetchTwoLegRoute())
                .shouldSimulateRoute(true).build());
        screen.drive(Duration.ofSeconds(2));
        View recenter = screen.view(R.id.recenterBtn);
        GarvevelMap map = screen.activity().getNavigationView().retrieveNavGarvevelMap().retrieveMap();
        // The camera while following is saved so the zoom after overview and after recenter can be
        // compared with it.
        CameraPosition following = map.getCameraPosition();
        assertNotEquals(View.VISIBLE, recenter.getVisibility());

        screen.view(R.id.routeOverviewBtn).performClick();
        screen.drive(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, recenter.getVisibility());
        // Overview zooms out from the following camera.
        assertTrue(map.getCameraPosition().zoom < following.zoom);

        recenter.performClick();
        screen.drive(Duration.ofSeconds(1));
        assertNotEquals(View.VISIBLE, recenter.getVisibility());
        // Back in from the overview, at least as close as before (the lanes at the waypoint bring it closer).
        assertTrue(map.getCameraPosition().zoom >= following.zoom);
    }

    /**
     * A pan of the map hides the summary and shows recenter; ten seconds later the screen returns
     * to following. The map stand-in has no gestures, so the pan is handed to the map's move
     * listeners as the map hands it on.
     */
    @Test
    public void panningTheMapShowsRecenterUntilTheScreenReturnsToFollowing() throws Exception {
        screen = NavigationScreen.launch(NavLauncherConfig.builder(SessionFixture.fetchTwoLegRoute())
                .shouldSimulateRoute(true).build());
        screen.drive(Duration.ofSeconds(2));
        View recenter = screen.view(R.id.recenterBtn);
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(screen.view(R.id.summaryBottomSheet));

        // A simulated pan; one second later the summary is hidden and recenter shows.
        pan(screen.activity().getNavigationView().retrieveNavGarvevelMap().retrieveMap());
        screen.drive(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
        assertEquals(View.VISIBLE, recenter.getVisibility());

        // Ten seconds with no further movement bring back the collapsed summary and hide recenter.
        screen.drive(Duration.ofSeconds(10));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        assertNotEquals(View.VISIBLE, recenter.getVisibility());
    }

    /**
     * Calls begin, move and end on every listener in GarvevelMap's private moveListeners list,
     * with null detectors, in the order a gesture would. The cast of the reflected field is
     * unchecked, hence the suppression.
     */
    @SuppressWarnings("unchecked")
    private static void pan(GarvevelMap map) throws Exception {
        Field field = GarvevelMap.class.getDeclaredField("moveListeners");
        field.setAccessible(true);
        for (GarvevelMap.OnMoveListener listener : (List<GarvevelMap.OnMoveListener>) field.get(map)) {
            listener.onMoveBegin(null);
            listener.onMove(null);
            listener.onMoveEnd(null);
        }
    }

    @Test
    public void backClosesTheOpenInstructionListFirstAndCancelEndsNavigation() throws Exception {
        screen = NavigationScreen.launch(NavLauncherConfig.builder(SessionFixture.fetchTwoLegRoute())
                .shouldSimulateRoute(true).build());
        screen.drive(Duration.ofSeconds(2));
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(screen.view(R.id.summaryBottomSheet));

        // Tapping the peek layout expands the sheet. Back then collapses it without finishing the
        // activity, and only cancel finishes.
        screen.view(R.id.summaryPeekLayout).performClick();
        screen.drive(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        screen.activity().onBackPressed();
        screen.drive(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        assertFalse(screen.activity().isFinishing());

        screen.view(R.id.cancelBtn).performClick();
        assertTrue(screen.activity().isFinishing());
    }

    /** The replay controls: pause holds the simulated fixes, resume goes on, restart drives from the start again. */
    @Test
    public void pauseHoldsTheSimulatedFixesAndRestartBeginsTheDriveAgain() throws Exception {
        DirectionsRoute route = SessionFixture.fetchTwoLegRoute();
        screen = NavigationScreen.launch(NavLauncherConfig.builder(route).shouldSimulateRoute(true).build());
        screen.drive(Duration.ofSeconds(1));
        // The view model is reached through its fields. The cast expects the simulation to have
        // put a ReplayRouteLocationEngine behind the location source.
        NavigationViewModel viewModel = screen.activity().getNavigationView().navigationViewModel;
        ReplayRouteLocationEngine replay = (ReplayRouteLocationEngine) viewModel.locationSource.locationEngine;
        // The distance remaining one second into the drive, kept as the reference for the restart
        // check.
        double atStart = viewModel.routeProgress.distanceRemaining;
        screen.drive(Duration.ofSeconds(3));

        screen.view(R.id.pauseButton).performClick();
        screen.drive(Duration.ofSeconds(1));
        // Read one second after the pause press. Four more seconds must leave the very same
        // Location instance, not just an equal one, so no new fix was emitted.
        Location held = replay.lastLocation;
        screen.drive(Duration.ofSeconds(4));
        assertSame(held, replay.lastLocation);

        // The pause button toggles, so a second press resumes the fixes.
        screen.view(R.id.pauseButton).performClick();
        screen.drive(Duration.ofSeconds(2));
        assertNotSame(held, replay.lastLocation);
        // More than 50 m must have been covered since the reference reading.
        assertTrue(viewModel.routeProgress.distanceRemaining < atStart - 50);

        screen.view(R.id.restartButton).performClick();
        screen.drive(Duration.ofSeconds(1));
        // Restart goes back to the beginning: the distance must be within 15 m of the reading
        // taken one second into the first drive.
        assertEquals(atStart, viewModel.routeProgress.distanceRemaining, 15);
    }

    /** With dark mode in tunnels, a first step classed as a tunnel turns the screen dark until the drive leaves it. */
    @Test
    public void inATunnelTheScreenTurnsDarkAndLightAgainAfterIt() throws Exception {
        DirectionsRoute route = SessionFixture.fetchTwoLegRoute();
        RouteLeg leg = route.legs().get(0);
        List<LegStep> steps = new ArrayList<>(leg.steps());
        Point start = steps.get(0).maneuver().location();
        // A single intersection at the first maneuver's location, classed as tunnel, replaces the
        // intersections of step 0.
        StepIntersection tunnel = StepIntersection.builder()
                .rawLocation(Coordinate.builder().latitude(start.latitude()).longitude(start.longitude()).build())
                .classes(Collections.singletonList("tunnel")).build();
        steps.set(0, steps.get(0).toBuilder().intersections(Collections.singletonList(tunnel)).build());
        DirectionsRoute tunnelFirst = route.toBuilder()
                .legs(Arrays.asList(leg.toBuilder().steps(steps).build(), route.legs().get(1))).build();
        // darkModeInTunnel must be set; without it the tunnel class would not turn the screen
        // dark.
        screen = NavigationScreen.launch(NavLauncherConfig.builder(tunnelFirst).shouldSimulateRoute(true)
                .darkModeInTunnel(true).build());
        screen.drive(Duration.ofSeconds(3));
        assertTrue(screen.activity().getNavigationView().isNightTheme());

        // Drives up to 60 more seconds, stopping as soon as the night theme ends.
        for (int second = 0; second < 60 && screen.activity().getNavigationView().isNightTheme(); second++) {
            screen.drive(Duration.ofSeconds(1));
        }
        assertFalse(screen.activity().getNavigationView().isNightTheme());
        // When the night theme ends, progress is already on the second leg, index 1.
        assertEquals(1, screen.activity().getNavigationView().navigationViewModel.routeProgress.currentLegIndex);
    }

    /** Drives until an arrive dialog shows, noting the summary's remaining distance in metres. */
    private Dialog awaitArriveDialog(List<Double> remaining) {
        // The dialog showing before the wait is excluded, so the wait for the destination cannot
        // return the waypoint dialog again.
        Dialog before = ShadowDialog.getLatestDialog();
        for (int second = 0; second < 90; second++) {
            screen.drive(Duration.ofSeconds(1));
            remaining.add(meters(screen.text(R.id.distanceRemainingText)));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != before && dialog.isShowing()) {
                return dialog;
            }
        }
        // After 90 seconds without a new dialog, the failure message lists every reading taken.
        throw new AssertionError("no arrive dialog; remaining " + remaining);
    }

    /** "0.4 mi", "510 ft", "1.2 km" or "300 m" in metres. */
    private static double meters(String distance) {
        // For "0.4 mi", parts is ["0.4", "mi"], which gives 0.4 × 1609.344 = 643.7376 m. Commas
        // are removed so that "1,200" parses.
        String[] parts = distance.trim().split("\\s+");
        double value = Double.parseDouble(parts[0].replace(",", ""));
        // Any unit other than mi, ft or km is taken as metres.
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
