/*
 * Inflates or wraps the page_title_layout layout and exposes its LinearLayout root plus the back
 * icon and three text views as typed final fields. Each inflate overload funnels into bind, which
 * resolves all four children before building an instance, so every public field is set.
 */
package ai.garvevel.navigation.developer.databinding;

import ai.garvevel.navigation.developer.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class PageTitleLayoutBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot typed as LinearLayout, so callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView backIcon;

  @NonNull
  public final TextView resetSetting;

  @NonNull
  public final TextView textSubTitle;

  @NonNull
  public final TextView textTitle;

  private PageTitleLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageView backIcon,
      @NonNull TextView resetSetting, @NonNull TextView textSubTitle,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.backIcon = backIcon;
    this.resetSetting = resetSetting;
    this.textSubTitle = textSubTitle;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PageTitleLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and false give a detached root the caller must add to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageTitleLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching layout params, and attachment
    // happens just below, at most once.
    View root = inflater.inflate(R.layout.page_title_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageTitleLayoutBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its ID.
    int id;
    missingId: {
      // Children are checked in the order backIcon, resetSetting, textSubTitle, textTitle, so if
      // the last two are both absent the error names textSubTitle.
      id = R.id.backIcon;
      ImageView backIcon = ViewBindings.findChildViewById(rootView, id);
      if (backIcon == null) {
        break missingId;
      }

      id = R.id.resetSetting;
      TextView resetSetting = ViewBindings.findChildViewById(rootView, id);
      if (resetSetting == null) {
        break missingId;
      }

      id = R.id.textSubTitle;
      TextView textSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (textSubTitle == null) {
        break missingId;
      }

      id = R.id.textTitle;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException when bind is handed a root that is not a LinearLayout.
      return new PageTitleLayoutBinding((LinearLayout) rootView, backIcon, resetSetting,
          textSubTitle, textTitle);
    }
    // The numeric ID left by the failed lookup is turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
