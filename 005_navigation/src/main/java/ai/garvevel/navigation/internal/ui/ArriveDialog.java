/*
 * Builds and shows a bottom-sheet arrival dialog for a destination, or returns null when it cannot
 * be shown. The layout offers a single done button at the final destination and a two-button
 * waypoint row otherwise. Each button gets a click listener that is given both this object and the
 * sheet. Failures while creating or showing the sheet are logged, not thrown.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.R;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class ArriveDialog {
   public CancelNavigationClickListener listener;

    public final Context context;
    public final String destinationName;
    /**
     * Chooses between the single done button and the waypoint button pair.
     */
    public final boolean isFinalDestination;

    public ArriveDialog(Context context, String destinationName, boolean isFinalDestination) {
        this.context = context;
        this.destinationName = destinationName;
        this.isFinalDestination = isFinalDestination;
    }
    /**
     * Returns the shown sheet, or null when the context is missing, its activity is finishing or
     * destroyed, or creating or showing fails.
     */
    public final BottomSheetDialog show2() {
        // Skip when there is no context or its activity is finishing or destroyed
        final BottomSheetDialog arriveDialog;
        // isDestroyed exists only from API 17, so older devices check isFinishing alone.
        if(context == null || context instanceof Activity && (((Activity)context).isFinishing() || Build.VERSION.SDK_INT >= 17 && ((Activity)context).isDestroyed())) {
            Log.w("ArriveDialog", "Skip showing arrive dialog: context is invalid.");
            return null;
        } else {
            try {
                arriveDialog = new BottomSheetDialog(this.context);
            } catch (RuntimeException e) {
                Log.w("ArriveDialog", "Failed to create arrive dialog.", e);
                return null;
            }
        
        // Set the content view to our custom popup layout
            arriveDialog.setContentView(R.layout.nav_arrive_dialog_layout);

        // Access the views within the custom layout
        TextView destinationTextView = arriveDialog.findViewById(R.id.nav_destination_tv);
        // A view missing from the layout comes back null, and its setup below is skipped.
        LinearLayout singleButtonContainer = arriveDialog.findViewById(R.id.nav_dialog_done_button);
        LinearLayout buttonContainer = arriveDialog.findViewById(R.id.waypoint_button_container);
        LinearLayout buttonCancel = arriveDialog.findViewById(R.id.waypoint_continue);
        LinearLayout buttonContinue = arriveDialog.findViewById(R.id.waypoint_done);

            // Visibility changes only when both containers exist; otherwise the layout's own
            // visibility stays.
            if (singleButtonContainer != null && buttonContainer != null) {
                if (isFinalDestination) {
                    singleButtonContainer.setVisibility(View.VISIBLE);
                    buttonContainer.setVisibility(View.GONE);
                } else {
                    singleButtonContainer.setVisibility(View.GONE);
                    buttonContainer.setVisibility(View.VISIBLE);
                }
            }
        if (destinationTextView != null) {
            // A null or empty name hides the text view instead of leaving it blank.
            if(TextUtils.isEmpty(destinationName)) {
                destinationTextView.setVisibility(View.GONE);
            } else {
                destinationTextView.setText(destinationName);
            }

        }

        // Each listener receives this object and the sheet it acts on.
        if (singleButtonContainer != null) {
            singleButtonContainer.setOnClickListener(new LaneDialogDismissListener(this, arriveDialog));
        }

        if (buttonCancel != null) {
            buttonCancel.setOnClickListener(new LaneDialogCloseListener(this, arriveDialog));
        }

        if (buttonContinue != null) {
            buttonContinue.setOnClickListener(new LaneDialogConfirmListener(this, arriveDialog));

        }
        // Clear any dismiss listener
        arriveDialog.setOnDismissListener(null);

          try {

              // A bad window token or an illegal state at show time yields null instead of an
              // exception.
              arriveDialog.show();
              return arriveDialog;
          } catch (WindowManager.BadTokenException | IllegalStateException e) {
              Log.w("ArriveDialog", "Failed to show arrive dialog.", e);
              return null;
          }


      }
    }
}
