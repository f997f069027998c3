/*
 * Binds a row with a LinearLayout root that contains a LinearLayout, layoutSwitchBtn, and a
 * SwitchCompat, switchButton. inflate creates the row and hands it to bind, which resolves the two
 * ids in that order. If either is absent, bind throws NullPointerException with that id's resource
 * name; otherwise it returns a binding whose fields stay fixed.
 */
package ai.garvevel.navigation.developer.databinding;

import ai.garvevel.navigation.developer.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ItemSwitchButtonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout layoutSwitchBtn;

  /**
   * The binding stores only the reference; it neither reads nor tracks the switch's checked state.
   */
  @NonNull
  public final SwitchCompat switchButton;

  private ItemSwitchButtonBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout layoutSwitchBtn, @NonNull SwitchCompat switchButton) {
    this.rootView = rootView;
    this.layoutSwitchBtn = layoutSwitchBtn;
    this.switchButton = switchButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSwitchButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSwitchButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is attached only by the addView call below, so with attachToParent false the caller
    // must add it, and parent then only supplies layout params.
    View root = inflater.inflate(R.layout.item_switch_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSwitchButtonBinding bind(@NonNull View rootView) {
    // The first view that is not found leaves the block; its id is reported below.
    int id;
    missingId: {
      id = R.id.layoutSwitchBtn;
      LinearLayout layoutSwitchBtn = ViewBindings.findChildViewById(rootView, id);
      if (layoutSwitchBtn == null) {
        break missingId;
      }

      id = R.id.switchButton;
      SwitchCompat switchButton = ViewBindings.findChildViewById(rootView, id);
      if (switchButton == null) {
        break missingId;
      }

      // Reached once both views are found; the root must be a LinearLayout for the cast to
      // succeed.
      return new ItemSwitchButtonBinding((LinearLayout) rootView, layoutSwitchBtn, switchButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
