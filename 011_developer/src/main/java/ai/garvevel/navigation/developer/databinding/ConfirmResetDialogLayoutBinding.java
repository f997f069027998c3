/*
 * Binds the confirm reset dialog layout, whose root is a LinearLayout holding three TextViews.
 * inflate creates the tree and passes it to bind. bind resolves alterMsg, cancelBtn and confirmBtn
 * by id in that order and throws, naming the first one that is missing.
 */
package ai.garvevel.navigation.developer.databinding;

import ai.garvevel.navigation.developer.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ConfirmResetDialogLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView alterMsg;

  @NonNull
  public final TextView cancelBtn;

  @NonNull
  public final TextView confirmBtn;

  private ConfirmResetDialogLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView alterMsg, @NonNull TextView cancelBtn, @NonNull TextView confirmBtn) {
    this.rootView = rootView;
    this.alterMsg = alterMsg;
    this.cancelBtn = cancelBtn;
    this.confirmBtn = confirmBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConfirmResetDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConfirmResetDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater uses parent only for layout params here; the view is attached below only when
    // attachToParent is true, and then parent must be non-null.
    View root = inflater.inflate(R.layout.confirm_reset_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConfirmResetDialogLayoutBinding bind(@NonNull View rootView) {
    // The first view that is not found leaves the block; its id is reported below.
    int id;
    missingId: {
      id = R.id.alterMsg;
      TextView alterMsg = ViewBindings.findChildViewById(rootView, id);
      if (alterMsg == null) {
        break missingId;
      }

      // Here the ids are cancelBtn and confirmBtn in camel case, unlike cancel_btn in the color
      // picker dialog; the lookups depend on these exact resource names.
      id = R.id.cancelBtn;
      TextView cancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (cancelBtn == null) {
        break missingId;
      }

      id = R.id.confirmBtn;
      TextView confirmBtn = ViewBindings.findChildViewById(rootView, id);
      if (confirmBtn == null) {
        break missingId;
      }

      return new ConfirmResetDialogLayoutBinding((LinearLayout) rootView, alterMsg, cancelBtn,
          confirmBtn);
    }
    // id is the one whose lookup returned null; it is turned into its full resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
