/*
 * Relays bottom-sheet state changes to any callback the dispatcher holds, then shows the recenter
 * button once the summary sheet is hidden. Slide events are ignored.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.NavigationViewController;
import ai.garvevel.navigation.ui.NavigationViewEventDispatcher;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback;

public final class SummarySheetCallback extends BottomSheetCallback {
    public final SummaryStateController controller;
    public final NavigationViewEventDispatcher dispatcher;

    public SummarySheetCallback(SummaryStateController controller, NavigationViewEventDispatcher dispatcher) {
        this.controller = controller;
        this.dispatcher = dispatcher;
    }

    @Override
    public final void onStateChanged(View bottomSheet, int newState) {
        // The dispatcher's callback is read on each change, so one registered after this object is
        // created is also notified.
        if (this.dispatcher.bottomSheetCallback != null) {
            this.dispatcher.bottomSheetCallback.onStateChanged(bottomSheet, newState);
        }

        // The new state and the controller's own hidden check must both report hidden before the
        // recenter button is shown.
        if (newState == BottomSheetBehavior.STATE_HIDDEN
                && ((NavigationViewController) this.controller.navigationView).isSummaryBottomSheetHidden()) {
            ((NavigationViewController) this.controller.navigationView).showRecenterBtn();
        }
    }

    @Override
    public final void onSlide(View view, float v) {
    }
}
