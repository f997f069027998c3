package ai.garvevel.navigation.internal.ui;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * The destination's "done" button: closes the dialog and ends navigation through the dialog's listener.
 */
public final class LaneDialogDismissListener implements View.OnClickListener {
    public final ArriveDialog arriveDialog;
    public final BottomSheetDialog dialog;

    public LaneDialogDismissListener(ArriveDialog arriveDialog, BottomSheetDialog dialog) {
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
