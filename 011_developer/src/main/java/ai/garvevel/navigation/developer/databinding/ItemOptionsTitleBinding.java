/*
 * Binds a layout whose root is a lone TextView, exposed both as the root and as optionsTitle, so
 * bind has no child lookup and no missing-id error path.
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

public final class ItemOptionsTitleBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  /**
   * Refers to the root TextView itself.
   */
  @NonNull
  public final TextView optionsTitle;

  private ItemOptionsTitleBinding(@NonNull TextView rootView, @NonNull TextView optionsTitle) {
    this.rootView = rootView;
    this.optionsTitle = optionsTitle;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOptionsTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOptionsTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when given, only supplies layout params; attaching happens below and needs parent to
    // be non-null.
    View root = inflater.inflate(R.layout.item_options_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOptionsTitleBinding bind(@NonNull View rootView) {
    // Rejects a null root up front, since the casts below would let null through.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    TextView optionsTitle = (TextView) rootView;

    return new ItemOptionsTitleBinding((TextView) rootView, optionsTitle);
  }
}
