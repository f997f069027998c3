package ai.garvevel.navigation.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.instruction.BannerInstructions;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.navigation.core.milestone.MilestoneEventListener;
import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.ProgressChangeListener;
import ai.garvevel.navigation.ui.listeners.BannerInstructionsListener;
import ai.garvevel.navigation.ui.listeners.InstructionListListener;
import ai.garvevel.navigation.ui.listeners.NavigationListener;
import ai.garvevel.navigation.ui.listeners.RestartNavigationListener;
import ai.garvevel.navigation.ui.listeners.RoadNetworkDetectionListener;
import ai.garvevel.navigation.ui.listeners.RouteListener;
import ai.garvevel.navigation.ui.listeners.SpeechAnnouncementListener;
import ai.garvevel.navigation.ui.voice.SpeechAnnouncement;

import android.location.Location;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Holds user specified listeners and dispatches navigation events to them.
 *
 */
class NavigationViewEventDispatcher {

    /**
     * Every listener is optional. Each notify and apply method does nothing, or returns its input,
     * when its listener is null.
     */
    private NavigationListener navigationListener;
    private RouteListener routeListener;
    private ProgressChangeListener progressListener;
    private MilestoneEventListener milestoneListener;
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback;
    private InstructionListListener instructionListListener;
    private SpeechAnnouncementListener speechListener;
    private BannerInstructionsListener bannerListener;
    private RestartNavigationListener restartListener;
    private RoadNetworkDetectionListener roadNetworkListener;

    private void attachProgressListener(NavViewConfig config, GarvevelNav garvevelNav) {
        // The field keeps the instance that was added, so detachProgressListener removes that same
        // one. Each attach overwrites it, even with null.
        progressListener = config.progressChangeListener();
        if (progressListener != null) {
            garvevelNav.addProgressChangeListener(progressListener);
        }
    }

    private void attachMilestoneListener(NavViewConfig config, GarvevelNav garvevelNav) {
        // The field keeps the added instance so detachMilestoneListener can remove it. It is
        // overwritten on each attach.
        milestoneListener = config.milestoneEventListener();
        if (milestoneListener != null) {
            garvevelNav.addMilestoneEventListener(milestoneListener);
        }
    }

    private void detachMilestoneListener(GarvevelNav garvevelNav) {
        if (milestoneListener != null) {
            garvevelNav.removeMilestoneEventListener(milestoneListener);
        }
    }

    private void detachProgressListener(GarvevelNav garvevelNav) {
        if (progressListener != null) {
            garvevelNav.removeProgressChangeListener(progressListener);
        }
    }

    /**
     * Called to attach all listeners from the {@link NavViewConfig}.
     * Progress and milestone listeners are also added to the {@link GarvevelNav}.
     *
     * @param navViewConfig    containing a variety of data, including listeners
     * @param garvevelNav          to add progress and milestone listeners to
     */
    void attachListeners(NavViewConfig navViewConfig, GarvevelNav garvevelNav) {
        // The restart and road network listeners are not taken from the config. They are set
        // through their own setters.
        setNavigationListener(navViewConfig.navigationListener());
        setRouteListener(navViewConfig.routeListener());
        setBottomSheetCallback(navViewConfig.bottomSheetCallback());

        attachProgressListener(navViewConfig, garvevelNav);
        attachMilestoneListener(navViewConfig, garvevelNav);

        setInstructionListListener(navViewConfig.instructionListListener());
        setSpeechListener(navViewConfig.speechAnnouncementListener());
        setBannerListener(navViewConfig.bannerInstructionsListener());

    }

    /**
     * Removes any progress and milestone listeners from the {@link GarvevelNav}
     * and clears the road network listener.
     *
     * @param garvevelNav to remove listeners from
     */
    void clearNavigation(@Nullable GarvevelNav garvevelNav) {
        // With a null navigation, nothing is detached, but the road network listener is still
        // cleared. The other listener fields keep their values.
        if (garvevelNav != null) {
            detachProgressListener(garvevelNav);
            detachMilestoneListener(garvevelNav);
        }

        roadNetworkListener = null;
    }

    /**
     * Set/update the current {@link NavigationListener} on this dispatcher.
     *
     * @param navigationListener to update
     */
    void setNavigationListener(@Nullable NavigationListener navigationListener) {
        this.navigationListener = navigationListener;
    }

    /**
     * Set/update the current {@link RouteListener} on this dispatcher.
     *
     * @param routeListener to update
     */
    void setRouteListener(@Nullable RouteListener routeListener) {
        this.routeListener = routeListener;
    }

    /**
     * Set/update the current {@link BottomSheetBehavior.BottomSheetCallback} on this dispatcher.
     *
     * @param bottomSheetCallback to update
     */
    void setBottomSheetCallback(@Nullable BottomSheetBehavior.BottomSheetCallback bottomSheetCallback) {
        this.bottomSheetCallback = bottomSheetCallback;
    }

    /**
     * Set/update the current {@link InstructionListListener} on this dispatcher.
     *
     * @param instructionListListener to update
     */
    void setInstructionListListener(@Nullable InstructionListListener instructionListListener) {
        this.instructionListListener = instructionListListener;
    }

    /**
     * Set/update the current {@link SpeechAnnouncementListener} on this dispatcher.
     *
     * @param speechListener to update
     */
    void setSpeechListener(@Nullable SpeechAnnouncementListener speechListener) {
        this.speechListener = speechListener;
    }

    /**
     * Set/update the current {@link BannerInstructionsListener} on this dispatcher.
     *
     * @param bannerListener to update
     */
    void setBannerListener(@Nullable BannerInstructionsListener bannerListener) {
        this.bannerListener = bannerListener;
    }

    /**
     * NavigationPresenter registers a listener here that clears the dissolved route line on
     * restart.
     */
    void setRestartListener(RestartNavigationListener restartListener) {
        this.restartListener = restartListener;
    }

    /**
     * Set/update the current {@link RoadNetworkDetectionListener} on this dispatcher.
     *
     * @param roadNetworkListener to update
     */
    void setRoadNetworkListener(@Nullable RoadNetworkDetectionListener roadNetworkListener) {
        this.roadNetworkListener = roadNetworkListener;
    }

    /**
     * Called when the navigation session ends.
     *
     */
    void notifyNavigationFinished() {
        if (navigationListener != null) {
            navigationListener.onNavigationFinished();
        }
    }

    /**
     * Notifies the navigation listener that navigation was cancelled.
     *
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
    void notifyNavigationRunning() {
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
        if (roadNetworkListener != null) {
            developerRerouteIfAllowed = roadNetworkListener.allowRerouteFrom(location);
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
            shouldShow =  routeListener.shouldShowArriveDialog(navProgress, navProgress.currentLegIndex);
        }

        return shouldShow;
    }

    /**
     * Returns null when there is no route listener or the listener supplies no dialog. The caller
     * then builds the default arrive dialog.
     */
    BottomSheetDialog getCustomArriveDialog(NavProgress navProgress){
        if(routeListener != null){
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

    /**
     * Called when a reroute fails.
     *
     */
    void notifyFailedReroute(String errorMessage) {
        if (routeListener != null) {
            routeListener.onFailedReroute(errorMessage);
        }
    }

    /**
     * Called on arrival at a waypoint.
     *
     */
    void notifyArrival(NavProgress navProgress, int wayPointIndex) {
        if (routeListener != null) {
            routeListener.onArrival(navProgress, wayPointIndex);
        }
    }

    /**
     * Called when the user enters or leaves a tunnel.
     *
     */
    void notifyUserInTunnel(boolean state) {
        if (routeListener != null) {
            routeListener.onUserInTunnel(state);
        }
    }


    /**
     * Called when the state of the {@link BottomSheetBehavior}
     * changes.
     *
     * @see BottomSheetBehavior.BottomSheetCallback#onStateChanged(View, int)
     */
    void notifyBottomSheetStateChanged(View bottomSheet, int newState) {
        if (bottomSheetCallback != null) {
            bottomSheetCallback.onStateChanged(bottomSheet, newState);
        }
    }

    /**
     * Notifies the instruction list listener of a visibility change.
     *
     */
    void notifyInstructionListVisibility(boolean isVisible) {
        if (instructionListListener != null) {
            instructionListListener.onInstructionListVisibilityChanged(isVisible);
        }
    }

    /**
     * Takes the incoming {@link SpeechAnnouncement}, sends it to the
     * implementer, and returns the result.
     *
     * @param announcement to send to the listener
     * @return {@link SpeechAnnouncement}
     */
    SpeechAnnouncement applySpeechListener(SpeechAnnouncement announcement) {
        if (speechListener != null) {
            // Only the returned text is kept. The new announcement is built from that text alone,
            // with no other fields of the incoming one.
            String result = speechListener.willVoice(announcement);
            return SpeechAnnouncement.builder().announcement(result).build();
        }
        return announcement;
    }

    /**
     * Takes the incoming {@link BannerInstructions}, sends it to the
     * implementer, and returns the result.
     *
     * @param instructions to send to the listener
     * @return {@link BannerInstructions}
     */
    BannerInstructions applyBannerListener(BannerInstructions instructions) {
        if (bannerListener != null) {
            // The listener's return value is used as is, whatever it returns.
            return bannerListener.willDisplay(instructions);
        }
        return instructions;
    }

    void notifyRestart() {
        if (restartListener != null) {
            restartListener.onRestart();
        }
    }

}
