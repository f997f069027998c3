/*
 * Turns navigation events into calls on the screen's view contract, deciding when the summary
 * bottom sheet hides or collapses, when the recenter button shows, when the camera starts or
 * resumes, and which arrival or waypoint dialog appears. The owning screen sets the flags that
 * steer these choices. A delayed runnable returns the camera to follow mode after a route
 * overview, and any reset cancels it. The two dialog fields remember the last dialog shown so that
 * a new one first dismisses the old.
 */
package ai.garvevel.navigation.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.geometry.LatLng;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.ui.dialog.ArriveDialog;
import ai.garvevel.navigation.ui.dialog.ArriveDialogManager;
import ai.garvevel.navigation.ui.dialog.ManuallyArriveWaypointDialog;
import ai.garvevel.navigation.ui.listeners.RestartNavigationListener;

import android.app.Dialog;
import android.location.Location;
import android.os.Handler;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;

class NavigationPresenter {

    private final NavigationContract.View view;
    /**
     * The no-argument Handler uses the looper of the thread that builds the presenter, so the
     * recenter runnable runs on that thread.
     */
    private final Handler handler = new Handler();
    private boolean summaryHideable;
    /**
     * Set when the camera should resume from the next location update instead of starting from a
     * route; onLocationUpdate clears it.
     */
    private boolean cameraResumePending;
    private boolean trackingEnabled;
    private boolean arriveDialogEnabled;

    private BottomSheetDialog arriveDialog;
    private ManuallyArriveWaypointDialog waypointDialog;

    /**
     * One shared instance, so removeCallbacks in scheduleRecenter and cancelRecenter can find the
     * pending post.
     */
    private final Runnable recenterRunnable = new Runnable() {
        @Override
        public void run() {
            resetToFollowMode();
        }
    };

    NavigationPresenter(NavigationContract.View view) {
        this.view = view;
    }

    void setCameraResumePending(boolean cameraResumePending) {
        this.cameraResumePending = cameraResumePending;
    }

    public void setSummaryHideable(boolean summaryHideable) {
        this.summaryHideable = summaryHideable;
    }

    void resetToFollowMode() {
        // Cancelled first so a pending delayed recenter does not repeat this reset later.
        cancelRecenter();
        // Hideable is turned off before collapsing, so the summary sheet cannot be dragged away
        // while following.
        view.setSummaryBehaviorHideable(false);
        view.setSummaryBehaviorState(BottomSheetBehavior.STATE_COLLAPSED);
        view.updateWaynameVisibility(true);
        view.resetCameraPosition();
        view.hideRecenterBtn();
    }

    void collapseSummary() {
        if (!view.isSummaryBottomSheetHidden()) {
            // Hideable must be true before requesting STATE_HIDDEN, since BottomSheetBehavior does
            // not accept the hidden state on a non-hideable sheet.
            view.setSummaryBehaviorHideable(true);
            view.setSummaryBehaviorState(BottomSheetBehavior.STATE_HIDDEN);
            view.updateWaynameVisibility(false);
        }
    }

    void showRecenterIfHidden() {
        if (view.isSummaryBottomSheetHidden()) {
            view.showRecenterBtn();
        }
    }

    void drawRoutes(List<DirectionsRoute> routes) {
        view.drawRoutes(routes);
    }

    void startRouteCamera(DirectionsRoute route) {
        // While a resume is pending the route start is skipped, and onLocationUpdate resumes the
        // camera instead.
        if (!cameraResumePending) {
            view.updateWaynameVisibility(true);
            view.startCamera(route);
        }
    }

    void drawDashedLine(List<Point> coordinates) {
        // A dashed line needs at least two points; shorter lists draw nothing.
        if (coordinates.size() >= 2) {
            view.drawDashLine(coordinates);
        }
    }

    void addPointMarker(Point point) {
        view.addMarker(point);
    }

    void onLocationUpdate(Location location) {
        // The camera resumes once, on the first location that arrives while the recenter button is
        // hidden; while the button is visible the flag stays set and a later update retries.
        if (cameraResumePending && !view.isRecenterButtonVisible()) {
            view.resumeCamera(location);
            cameraResumePending = false;
        }
        // The map is updated with every location, whether or not the camera resumed.
        view.updateNavigationMap(location);
    }

    void updateRecenterButton(boolean userTracking) {
        if (userTracking) {
            view.hideRecenterBtn();
        } else if (view.isSummaryBottomSheetHidden()) {
            view.showRecenterBtn();
        }
    }

    void showRouteOverview() {
        // Scheduling first means the overview lasts at most the recenter delay before
        // resetToFollowMode runs, unless cancelRecenter or resetToFollowMode runs sooner.
        scheduleRecenter();
        view.updateWaynameVisibility(false);
        view.updateCameraRouteOverview();
        view.showRecenterBtn();
    }

    // Returns to follow mode after 10 seconds unless cancelled or rescheduled.
    void scheduleRecenter() {
        if (handler != null) {
            // Removing before posting keeps at most one pending recenter, so repeated overviews
            // restart the delay instead of stacking.
            handler.removeCallbacks(recenterRunnable);
            handler.postDelayed(recenterRunnable, 10000);
        }
    }

    void cancelRecenter() {
        if (handler != null) {
            handler.removeCallbacks(recenterRunnable);
        }
    }

    void onPrimaryRouteChanged(DirectionsRoute route, NavViewConfig config) {
        view.onPrimaryRouteChanged(route, config.shouldSimulateRoute());
        resetToFollowMode();
    }

    boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public boolean isSummaryHideable() {
        return summaryHideable;
    }

    public void setTrackingEnabled(boolean trackingEnabled) {
        this.trackingEnabled = trackingEnabled;
    }

    public void setArriveDialogEnabled(boolean arriveDialogEnabled) {
        this.arriveDialogEnabled = arriveDialogEnabled;
    }


    public void drawOffRouteDot(LatLng latLng) {
       view.drawOffRouteDot(latLng);
    }

    public void onNavProgress(NavProgress navProgress){
        view.updateNavProgress(navProgress);
    }

    public void registerRestartListener(NavigationViewEventDispatcher eventDispatcher){
        if(eventDispatcher == null || view ==null){
            return;
        }
        // Replaces any restart listener already on the dispatcher with one that clears the
        // dissolved route line.
        eventDispatcher.setRestartListener(new RestartNavigationListener() {
            @Override
            public void onRestart() {
                view.clearDissolvedRouteLine();
            }
        });
    }

    void onCalibrationIndexChanged(int index) {
        view.updateCalibrationWayPointIndex(index);
    }

    void onLegArrived(NavProgress navProgress) {
        view.onLegArrive(navProgress);
    }

    void removeLeg(int index) {
        view.setSummaryBehaviorState(BottomSheetBehavior.STATE_COLLAPSED);
        view.onRemoveLegClicked(index);
    }

    void onWaypointSelected(final int index) {
        view.setSummaryBehaviorState(BottomSheetBehavior.STATE_COLLAPSED);
        showWaypointDialog(index);
    }

    void showArriveDialog(NavProgress navProgress) {

        NavigationViewEventDispatcher eventDispatcher = view.retrieveNavViewDispatcher();

        // Any arrive or waypoint dialog still showing is dismissed first, so these two fields
        // never leave an older dialog on screen under a new one.
        if (arriveDialog != null && arriveDialog.isShowing()) {
            arriveDialog.dismiss();
        }

        if (waypointDialog != null && waypointDialog.isShowing()) {
            waypointDialog.dismiss();
        }

        // Shown only when arrival dialogs are enabled and the dispatcher agrees; the dispatcher
        // answers true when no route listener is set.
        boolean showDefaultDialog = arriveDialogEnabled && eventDispatcher.shouldShowArriveDialog(navProgress);
        if (showDefaultDialog) {

            view.setSummaryBehaviorState(BottomSheetBehavior.STATE_COLLAPSED);
            // A custom dialog from the route listener takes precedence; when it returns null the
            // default arrive dialog is built below.
            arriveDialog = eventDispatcher.getCustomArriveDialog(navProgress);

            if (arriveDialog != null) {
                arriveDialog.show();
                return;
            }

            ArriveDialog nbArriveDialog = ArriveDialogManager.create(view.getContext(), navProgress);
            nbArriveDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A click handled by the default dialog reports cancelled navigation to the
                    // navigation listener.
                    eventDispatcher.notifyCancelNavigation();
                }
            });
            // The shown dialog is kept so the next call can dismiss it.
            arriveDialog = nbArriveDialog.showDialog();
        }
    }

   public void showWaypointDialog(final int index) {
       if (waypointDialog != null && waypointDialog.isShowing()) {
            waypointDialog.dismiss();
        }
        ManuallyArriveWaypointDialog.Builder builder = new ManuallyArriveWaypointDialog.Builder(view.getContext());
        waypointDialog = builder.build();
        builder.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The outer class is named because the onClick parameter view shadows the
                // presenter's view field; the click removes the leg at the captured index.
                NavigationPresenter.this.view.onRemoveLegClicked(index);
            }
        });
        waypointDialog.show();
    }
}
