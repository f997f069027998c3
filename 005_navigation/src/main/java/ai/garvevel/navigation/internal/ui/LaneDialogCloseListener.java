package ai.garvevel.navigation.internal.ui;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * A stop's "continue" button: closes the dialog; navigation goes on to the next leg.
 */
public final class LaneDialogCloseListener implements View.OnClickListener {
    public final ArriveDialog arriveDialog;
    public final BottomSheetDialog dialog;

    public LaneDialogCloseListener(ArriveDialog arriveDialog, BottomSheetDialog dialog) {
        this.arriveDialog = arriveDialog;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
