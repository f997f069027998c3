/*
 * Acts only when a map drag ends. It restarts the controller's delayed hide task and, when the
 * summary sheet is expanded and not hidden, hides the sheet and the way-name label. The begin and
 * move callbacks do nothing.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.gestures.MoveGestureDetector;
import ai.garvevel.maps.core.GarvevelMap;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class MapMoveListener implements GarvevelMap.OnMoveListener {

    public final SummaryStateController controller;
    public final BottomSheetBehavior sheetBehavior;

    public MapMoveListener(SummaryStateController controller, BottomSheetBehavior sheetBehavior) {
        this.controller = controller;
        this.sheetBehavior = sheetBehavior;
    }

    @Override
    public void onMoveBegin(MoveGestureDetector moveGestureDetector) {
        // no-op
    }

    @Override
    public void onMove(MoveGestureDetector moveGestureDetector) {
        // no-op
    }

    @Override
    public void onMoveEnd(MoveGestureDetector moveGestureDetector) {
        // Removing before posting keeps a single pending hideTask, so each drag end pushes it
        // 10000 ms further out.
        controller.handler.removeCallbacks(controller.hideTask);
        controller.handler.postDelayed(controller.hideTask, 10000);
        // nowSheetHide is true when the sheet's state is anything other than STATE_HIDDEN.
        boolean nowSheetHide = sheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN;
        if (nowSheetHide && controller.isSheetExpanded && !controller.navigationView.isSummaryBottomSheetHidden()) {
            // The sheet is made hideable before STATE_HIDDEN is requested, because a bottom sheet
            // behavior does not enter the hidden state while not hideable.
            controller.navigationView.setSummaryBehaviorHideable(true);
            controller.navigationView.setSummaryBehaviorState(BottomSheetBehavior.STATE_HIDDEN);
            controller.navigationView.updateWaynameVisibility(false);
        }
    }
}
