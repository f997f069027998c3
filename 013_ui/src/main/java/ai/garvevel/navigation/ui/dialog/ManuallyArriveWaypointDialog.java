/*
 * A centred dialog without a title, sized to 70% of the screen width, with a positive and a
 * negative button. Builder inflates the content layout and creates the dialog with its theme.
 * build() then wires each button to dismiss the dialog before calling the matching listener.
 * Listeners are read from the Builder's fields when a button is clicked.
 */
package ai.garvevel.navigation.ui.dialog;

import ai.garvevel.navigation.ui.R;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class ManuallyArriveWaypointDialog extends Dialog {

  public ManuallyArriveWaypointDialog(Context context) {
    super(context);
    configureWindow(context);
  }

  public ManuallyArriveWaypointDialog(Context context, int theme) {
    super(context, theme);
    configureWindow(context);
  }

  /**
   * Both constructors run this before any content is added, which requestFeature needs, because
   * Android rejects it once content exists.
   */
  private void configureWindow(Context context) {
    final Window window = getWindow();
    if (window != null) {
      window.requestFeature(Window.FEATURE_NO_TITLE);
      window.setGravity(Gravity.CENTER);
      window.getDecorView().setPadding(0, 0, 0, 0);
      WindowManager.LayoutParams params = window.getAttributes();
      // Width is 70% of the display width in pixels, so a 1080 px wide screen gives 756 px; height
      // follows the content.
      params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.7);
      params.height = WindowManager.LayoutParams.WRAP_CONTENT;
      window.setAttributes(params);
    }
  }

  public static class Builder {
    private ManuallyArriveWaypointDialog dialog;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    private View contentView;

    public Builder(Context context) {
      // If the inflater service is unavailable, contentView stays null, no content is added, and
      // build() skips wiring the buttons.
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      if (inflater != null)
        contentView = inflater.inflate(R.layout.manually_arrive_waypoint_dialog_layout, null);
      dialog = new ManuallyArriveWaypointDialog(context, R.style.ManuallyArriveWaypointDialog);
      if (contentView != null)
        dialog.addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public Builder setPositiveListener(View.OnClickListener listener) {
      this.positiveListener = listener;
      return this;
    }

    public Builder setNegativeListener(View.OnClickListener listener) {
      this.negativeListener = listener;
      return this;
    }

    public ManuallyArriveWaypointDialog build() {
      if (contentView != null) {
        // Each button dismisses the dialog first and then calls its listener only if one was set.
        contentView.findViewById(R.id.positiveBtn).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            dialog.dismiss();
            if (positiveListener != null)
              positiveListener.onClick(view);
          }
        });

        contentView.findViewById(R.id.negativeBtn).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            dialog.dismiss();
            if (negativeListener != null)
              negativeListener.onClick(view);
          }
        });
      }
      dialog.setContentView(contentView);
      // A back press can cancel the dialog, but a tap outside it cannot.
      dialog.setCancelable(true);
      dialog.setCanceledOnTouchOutside(false);

      return dialog;
    }


  }

}
