/*
 * Builds the manual-arrive dialog: a styled FullWidthDialog holding the inflated arrive layout,
 * with the view and an arrive callback kept for callers.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.R;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The manual-arrive dialog, its inflated content view and its arrive callback.
 */
public final class ManualArriveDialogHolder {
    public final FullWidthDialog dialog;
    public View dialogView;
    /**
     * Starts null; this constructor never sets it.
     */
    public RemoveLegClickListener arriveCallback;

    public ManualArriveDialogHolder(Context context) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog = new FullWidthDialog(context, R.style.ManuallyArriveWaypointDialog);
        // Without an inflater, dialogView stays null and the dialog gets no content.
        if (inflater != null) {
            ViewGroup parent = dialog.getWindow() != null ? (ViewGroup) dialog.getWindow().getDecorView() : null;
            // The decor view only lets the layout root resolve its params; false leaves the
            // attaching to addContentView.
            dialogView = inflater.inflate(R.layout.manually_arrive_waypoint_dialog_layout, parent, false);
            ((Dialog) dialog).addContentView(dialogView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
