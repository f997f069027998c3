package ai.garvevel.navigation.internal.ui;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * A stop's "done" button: closes the dialog and ends navigation through the dialog's listener.
 */
public final class LaneDialogConfirmListener implements View.OnClickListener {
    public final ArriveDialog arriveDialog;
    public final BottomSheetDialog dialog;

    public LaneDialogConfirmListener(ArriveDialog arriveDialog, BottomSheetDialog dialog) {
        this.arriveDialog = arriveDialog;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        if (arriveDialog.listener != null) {
            arriveDialog.listener.onClick(v);
        }
    }
}
