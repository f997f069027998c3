/*
 * Binds a layout whose root is itself the only bound view, a single TextView. bind therefore does
 * no id lookup and exposes that one view twice, through getRoot and through optionsAttrName.
 */
package ai.garvevel.navigation.developer.databinding;

import ai.garvevel.navigation.developer.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

public final class ItemOptionsAttrNameBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  /**
   * The same object as rootView, not a child of it.
   */
  @NonNull
  public final TextView optionsAttrName;

  private ItemOptionsAttrNameBinding(@NonNull TextView rootView,
      @NonNull TextView optionsAttrName) {
    this.rootView = rootView;
    this.optionsAttrName = optionsAttrName;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOptionsAttrNameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOptionsAttrNameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_options_attr_name, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOptionsAttrNameBinding bind(@NonNull View rootView) {
    // Without this check, a null root would pass through the casts below and yield a binding with
    // null fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root view is not a TextView.
    TextView optionsAttrName = (TextView) rootView;

    return new ItemOptionsAttrNameBinding((TextView) rootView, optionsAttrName);
  }
}
