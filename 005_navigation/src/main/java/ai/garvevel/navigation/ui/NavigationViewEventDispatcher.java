package ai.garvevel.navigation.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.navigation.core.milestone.MilestoneEventListener;
import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.ProgressChangeListener;
import ai.garvevel.navigation.internal.ui.RestartListener;
import ai.garvevel.navigation.ui.listeners.BannerInstructionsListener;
import ai.garvevel.navigation.ui.listeners.InstructionListListener;
import ai.garvevel.navigation.ui.listeners.NavigationListener;
import ai.garvevel.navigation.ui.listeners.RestartNavigationListener;
import ai.garvevel.navigation.ui.listeners.RoadNetworkDetectionListener;
import ai.garvevel.navigation.ui.listeners.RouteListener;
import ai.garvevel.navigation.ui.listeners.SpeechAnnouncementListener;

import android.location.Location;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Holds the callbacks registered for the navigation view. Every field is public, mutable and may
 * be null. Readers look up the listener at event time and must check for null, as
 * CancelNavigationClickListener2 does.
 */
public final class NavigationViewEventDispatcher {

    // amazonq-ignore-next-line
    public SpeechAnnouncementListener speechAnnouncementListener;

    // fields for storing callback listeners
    // amazonq-ignore-next-line
    public BannerInstructionsListener bannerInstructionsListener;
    // amazonq-ignore-next-line
    public InstructionListListener instructionListListener;
    // amazonq-ignore-next-line
    public NavigationListener navigationListener;
    // amazonq-ignore-next-line
    public MilestoneEventListener milestoneListener;
    // amazonq-ignore-next-line
    public RouteListener routeListener;
    // amazonq-ignore-next-line
    public ProgressChangeListener progressListener;
    // amazonq-ignore-next-line
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback;

    // amazonq-ignore-next-line
    public RestartListener routePreviewListener;
    // reference to the main NavigationView UI component
    public NavigationView navigationView;
    // amazonq-ignore-next-line
    public RestartNavigationListener restartListener;
    // amazonq-ignore-next-line
    public RoadNetworkDetectionListener roadNetworkDetectionListener;

    /**
     * Called to attach all listeners from the {@link NavViewConfig}.
     * Progress and milestone listeners are also added to the {@link GarvevelNav}.
     *
     * @param navViewConfig    containing a variety of data, including listeners
     * @param garvevelNav          to add progress and milestone listeners to
     */
    public void attachListeners(NavViewConfig navViewConfig, GarvevelNav garvevelNav) {
        // The restart and road network listeners are not taken from the config.
        navigationListener = navViewConfig.navigationListener();
        routeListener = navViewConfig.routeListener();
        bottomSheetCallback = navViewConfig.bottomSheetCallback();
        // The fields keep the added instances so clearNavigation removes those same ones.
        progressListener = navViewConfig.progressChangeListener();
        if (progressListener != null) {
            garvevelNav.addProgressChangeListener(progressListener);
        }
        milestoneListener = navViewConfig.milestoneEventListener();
        if (milestoneListener != null) {
            garvevelNav.addMilestoneEventListener(milestoneListener);
        }
        instructionListListener = navViewConfig.instructionListListener();
        speechAnnouncementListener = navViewConfig.speechAnnouncementListener();
        bannerInstructionsListener = navViewConfig.bannerInstructionsListener();
    }

    /**
     * Removes any progress and milestone listeners from the {@link GarvevelNav}
     * and clears the road network listener.
     *
     * @param garvevelNav to remove listeners from
     */
    public void clearNavigation(@Nullable GarvevelNav garvevelNav) {
        if (garvevelNav != null) {
            if (progressListener != null) {
                garvevelNav.removeProgressChangeListener(progressListener);
            }
            if (milestoneListener != null) {
                garvevelNav.removeMilestoneEventListener(milestoneListener);
            }
        }
        roadNetworkDetectionListener = null;
    }

    /**
     * NavigationPresenter registers a listener here that clears the dissolved route line on
     * restart.
     */
    void setRestartListener(RestartNavigationListener restartListener) {
        this.restartListener = restartListener;
    }

    /**
     * Tells both restart listeners that the simulated navigation restarts.
     */
    public void notifyRestart() {
        if (routePreviewListener != null) {
            routePreviewListener.onRestart();
        }
        if (restartListener != null) {
            restartListener.onRestart();
        }
    }

    /**
     * Notifies the navigation listener that navigation was cancelled.
     */
    void notifyCancelNavigation() {
        if (navigationListener != null) {
            navigationListener.onCancelNavigation();
        }
    }

    /**
     * Called when the navigation session starts.
     *
     */
    public void notifyNavigationRunning() {
        if (navigationListener != null) {
            navigationListener.onNavigationRunning();
        }
    }

    /**
     * Whether the route listener and the road network listener both allow a reroute
     * from the given location. The road network listener is not asked once the
     * route listener refuses.
     *
     */
    boolean shouldAllowReroute(Location location) {
        // A missing listener counts as allowing the reroute.
        boolean userRerouteIfAllowed = true;
        if (routeListener != null) {
            userRerouteIfAllowed = routeListener.allowRerouteFrom(location);
        }
        if (!userRerouteIfAllowed) {
            return false;
        }

        boolean developerRerouteIfAllowed = true;
        if (roadNetworkDetectionListener != null) {
            developerRerouteIfAllowed = roadNetworkDetectionListener.allowRerouteFrom(location);
        }
        return developerRerouteIfAllowed;
    }

    /**
     * Called when the user goes off route.
     *
     */
    void notifyOffRoute(Point location) {
        if (routeListener != null) {
            routeListener.onOffRoute(location);
        }
    }

    /**
     * Whether the arrive dialog should be shown.
     * Returns `true` when no route listener is set.
     *
     * @param navProgress of the arrival
     */
    boolean shouldShowArriveDialog(NavProgress navProgress) {
        boolean shouldShow = true;
        if (routeListener != null) {
            // The current leg index is passed as the waypoint index.
            shouldShow = routeListener.shouldShowArriveDialog(navProgress, navProgress.currentLegIndex);
        }
        return shouldShow;
    }

    /**
     * Returns null when there is no route listener or the listener supplies no dialog. The caller
     * then builds the default arrive dialog.
     */
    BottomSheetDialog getCustomArriveDialog(NavProgress navProgress) {
        if (routeListener != null) {
            return routeListener.customArriveDialog(navProgress, navProgress.currentLegIndex);
        }
        return null;
    }

    /**
     * Called when a {@link DirectionsRoute} is successfully acquired from a reroute event.
     *
     * @param route that will used
     */
    void notifyRerouteAlong(DirectionsRoute route) {
        if (routeListener != null) {
            routeListener.onRerouteAlong(route);
        }
    }
}
