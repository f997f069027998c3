/*
 * Both callbacks act on the navigation view held by the shared controller. The restart path also
 * reads and clears that controller's isSheetExpanded and pendingCameraReset flags, so its effect
 * depends on what other users of the controller last set.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.NavigationViewEventDispatcher;
import ai.garvevel.navigation.ui.listeners.InstructionListListener;

import android.location.Location;

/**
 * Hides or shows the recenter button as the instruction list opens or closes and forwards the
 * change to the event dispatcher. When the restart button is clicked, the map is updated with
 * the given location.
 */
public final class NavigationInstructionListener implements InstructionListListener {

    public final SummaryStateController controller;
    public final NavigationViewEventDispatcher eventDispatcher;

    public NavigationInstructionListener(SummaryStateController controller, NavigationViewEventDispatcher eventDispatcher) {
        this.controller = controller;
        this.eventDispatcher = eventDispatcher;
    }

    @Override
    public void onInstructionListVisibilityChanged(boolean shown) {
        if (shown) {
            controller.navigationView.hideRecenterBtn();
        } else if (controller.navigationView.isSummaryBottomSheetHidden()) {
            controller.navigationView.showRecenterBtn();
        }

        // The outside listener is optional and is told after the local handling.
        if (eventDispatcher.instructionListListener != null) {
            eventDispatcher.instructionListListener.onInstructionListVisibilityChanged(shown);
        }
    }

    @Override
    public void onClickRestartButton(Location currentLocation) {
        // With no location nothing changes, including the sheet flag.
        if (currentLocation == null) {
            return;
        }
        // The sheet is marked expanded and the recenter button hidden only on the first call while
        // the flag is false.
        if (!controller.isSheetExpanded) {
            controller.isSheetExpanded = true;
            controller.navigationView.hideRecenterBtn();
        }

        // The camera resumes only if a reset is pending and the recenter button is hidden.
        // Clearing the flag afterwards makes each pending reset resume once, while the map is
        // updated on every non-null call.
        if (controller.pendingCameraReset && !controller.navigationView.isRecenterButtonVisible()) {
            controller.navigationView.resumeCamera(currentLocation);
            controller.pendingCameraReset = false;
        }

        controller.navigationView.updateNavigationMap(currentLocation);
    }
}
