/*
 * Shows a bottom sheet announcing arrival, with the destination name and address. For the last leg
 * it offers a single done button, and for an intermediate waypoint it offers continue and done
 * buttons. The caller builds it with the text and the finalLeg flag, sets listeners, then calls
 * showDialog. The dismiss listener must be set before showDialog, which hands it to the sheet,
 * while the click listener is only read when a button is pressed. The clicked flag is shared
 * between showDialog and the button handlers, so a dismiss listener can tell whether a button
 * closed the sheet.
 */
package ai.garvevel.navigation.ui.dialog;

import ai.garvevel.navigation.ui.R;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class ArriveDialog {

  private Context context;
  private String destinationName;
  private String address;
  private View.OnClickListener onClickListener;
  private DialogInterface.OnDismissListener onDismissListener;
  /**
   * Set just before a button dismisses the sheet; it stays false when the sheet is closed any
   * other way.
   */
  private boolean clicked = false;
  private boolean finalLeg;

  public ArriveDialog(Context context, String destinationName, String address, boolean finalLeg) {
    this.context = context;
    this.destinationName = destinationName;
    this.address = address;
    this.finalLeg = finalLeg;
  }

  public void setOnClickListener(View.OnClickListener onClickListener) {
    this.onClickListener = onClickListener;
  }

  public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
    this.onDismissListener = onDismissListener;
  }

  public boolean isClicked() {
    return clicked;
  }

  public BottomSheetDialog showDialog() {
    // Reset on every showing so a reused instance does not report a click from an earlier sheet.
    clicked = false;
    final BottomSheetDialog bottomSheet = new BottomSheetDialog(context);
    bottomSheet.setContentView(R.layout.nav_arrive_dialog_layout);
    TextView destinationTextView = bottomSheet.findViewById(R.id.nav_destination_tv);
    TextView addressTextView = bottomSheet.findViewById(R.id.nav_address_tv);
    LinearLayout doneButton = bottomSheet.findViewById(R.id.nav_dialog_done_button);
    LinearLayout waypointsButtonsContainer = bottomSheet.findViewById(R.id.waypoint_button_container);
    LinearLayout viewContinueWaypoints = bottomSheet.findViewById(R.id.waypoint_continue);
    LinearLayout viewWaypointDone = bottomSheet.findViewById(R.id.waypoint_done);


    // When finalLeg is true only the single done button shows; when it is false the waypoint
    // container holding continue and done replaces it.
    if (finalLeg) {
      doneButton.setVisibility(View.VISIBLE);
      waypointsButtonsContainer.setVisibility(View.GONE);
    } else {
      doneButton.setVisibility(View.GONE);
      waypointsButtonsContainer.setVisibility(View.VISIBLE);
    }

    if (destinationTextView != null) {
      // TextUtils.isEmpty treats null and "" alike, so a missing name hides the view instead of
      // showing blank text.
      if (TextUtils.isEmpty(destinationName)) {
        destinationTextView.setVisibility(View.GONE);
      } else {
        destinationTextView.setText(destinationName);
      }
    }

    if (addressTextView != null) {
      if (TextUtils.isEmpty(address)) {
        addressTextView.setVisibility(View.GONE);
      } else {
        addressTextView.setText(address);
      }
    }

    if (doneButton != null) {
      doneButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The flag is set before dismiss so the dismiss listener, which dismiss triggers,
          // already sees isClicked() return true.
          clicked = true;
          bottomSheet.dismiss();
          if (onClickListener != null) {
            onClickListener.onClick(v);
          }
        }
      });
    }

    // Continue only closes the sheet and does not notify onClickListener, unlike both done
    // buttons.
    viewContinueWaypoints.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clicked = true;
        bottomSheet.dismiss();
      }
    });

    viewWaypointDone.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clicked = true;
        bottomSheet.dismiss();
        if (onClickListener != null) {
          onClickListener.onClick(v);
        }
      }
    });

    // The listener is read at show time, so one set after showDialog never reaches this sheet.
    bottomSheet.setOnDismissListener(onDismissListener);
    bottomSheet.show();

    return bottomSheet;
  }
}
