/*
 * Inflates or wraps the navigation_view_activity layout and exposes its drawer root and three
 * child views as typed final fields. Both inflate overloads end in bind, which finds every child
 * before calling the private constructor, so a built instance never holds a null view.
 */
package ai.garvevel.navigation.developer.databinding;

import ai.garvevel.navigation.developer.R;
import ai.garvevel.navigation.developer.view.CustomDrawerLayout;
import ai.garvevel.navigation.ui.NavigationView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class NavigationViewActivityBinding implements ViewBinding {
  /**
   * Held privately and handed out by getRoot with its concrete drawer type rather than plain View.
   */
  @NonNull
  private final CustomDrawerLayout rootView;

  @NonNull
  public final NavigationView navigationView;

  @NonNull
  public final RecyclerView navigationViewList;

  @NonNull
  public final TextView resetSetting;

  private NavigationViewActivityBinding(@NonNull CustomDrawerLayout rootView,
      @NonNull NavigationView navigationView, @NonNull RecyclerView navigationViewList,
      @NonNull TextView resetSetting) {
    this.rootView = rootView;
    this.navigationView = navigationView;
    this.navigationViewList = navigationViewList;
    this.resetSetting = resetSetting;
  }

  @Override
  @NonNull
  public CustomDrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationViewActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent layout params and stays detached until the caller
    // adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavigationViewActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params for that parent while
    // leaving attachment to the next step.
    View root = inflater.inflate(R.layout.navigation_view_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavigationViewActivityBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its ID.
    int id;
    missingId: {
      // The check order decides which ID is reported when several are missing: navigationView,
      // then navigationViewList, then resetSetting.
      id = R.id.navigationView;
      NavigationView navigationView = ViewBindings.findChildViewById(rootView, id);
      if (navigationView == null) {
        break missingId;
      }

      id = R.id.navigationViewList;
      RecyclerView navigationViewList = ViewBindings.findChildViewById(rootView, id);
      if (navigationViewList == null) {
        break missingId;
      }

      id = R.id.resetSetting;
      TextView resetSetting = ViewBindings.findChildViewById(rootView, id);
      if (resetSetting == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a CustomDrawerLayout, even when
      // every child was found.
      return new NavigationViewActivityBinding((CustomDrawerLayout) rootView, navigationView,
          navigationViewList, resetSetting);
    }
    // Reached only by a break, so id holds the ID whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
