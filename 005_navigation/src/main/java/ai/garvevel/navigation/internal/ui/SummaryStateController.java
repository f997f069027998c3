/*
 * Holds summary-sheet state for one navigation view and puts the view back into its default
 * following mode. The handler binds to the Looper of the thread that constructs the controller,
 * which must have one, and the hide task posted on it is cancelled on reset.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.NavigationView;
import ai.garvevel.navigation.ui.NavigationViewController;

import android.app.Dialog;
import android.os.Handler;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class SummaryStateController {
    public final NavigationView navigationView;
    public final Handler handler = new Handler();
    public final ResumeRunnable hideTask = new ResumeRunnable(this);
    public boolean pendingCameraReset;
    public boolean isSheetExpanded;
    public boolean isRecentering;
    public BottomSheetDialog summaryDialog;
    public Dialog progressState;

    public SummaryStateController(NavigationView navigationView) {
        this.navigationView = navigationView;
    }

    public final void resetSummary() {
        // Cancels any pending hide task first so it cannot run after the reset.
        handler.removeCallbacks(hideTask);
        // Only a hidden sheet is collapsed; any other state is kept, while the wayname, camera and
        // recenter button are reset in every case.
        if (((NavigationViewController) navigationView).isSummaryBottomSheetHidden()) {
            ((NavigationViewController) navigationView).setSummaryBehaviorState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        ((NavigationViewController) navigationView).updateWaynameVisibility(true);
        ((NavigationViewController) navigationView).resetCameraPosition();
        ((NavigationViewController) navigationView).hideRecenterBtn();
    }
}
