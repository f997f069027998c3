/*
 * Inflates or wraps the route_line_style_activity layout and exposes its CoordinatorLayout root
 * and five children as typed final fields, including a NestedScrollView named bottomSheet and a
 * RecyclerView named routeLineStyle. Both inflate overloads inflate without attaching, attach on
 * request, then pass the root to bind. bind looks up all five children in a fixed order and builds
 * an instance only if every one is present, otherwise it throws naming the first missing ID.
 */
package ai.garvevel.navigation.developer.databinding;

import ai.garvevel.navigation.developer.R;
import ai.garvevel.navigation.ui.NavigationView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class RouteLineStyleActivityBinding implements ViewBinding {
  /**
   * Private so the root is reached only through getRoot, which returns it as a CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final NestedScrollView bottomSheet;

  @NonNull
  public final NavigationView navigationView;

  @NonNull
  public final TextView resetSetting;

  @NonNull
  public final RecyclerView routeLineStyle;

  @NonNull
  public final TextView routeLineTitle;

  private RouteLineStyleActivityBinding(@NonNull CoordinatorLayout rootView,
      @NonNull NestedScrollView bottomSheet, @NonNull NavigationView navigationView,
      @NonNull TextView resetSetting, @NonNull RecyclerView routeLineStyle,
      @NonNull TextView routeLineTitle) {
    this.rootView = rootView;
    this.bottomSheet = bottomSheet;
    this.navigationView = navigationView;
    this.resetSetting = resetSetting;
    this.routeLineStyle = routeLineStyle;
    this.routeLineTitle = routeLineTitle;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RouteLineStyleActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a detached root with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RouteLineStyleActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and then calling addView attaches the root once; letting the inflater
    // also attach would add it twice.
    View root = inflater.inflate(R.layout.route_line_style_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RouteLineStyleActivityBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its ID.
    int id;
    missingId: {
      // Lookup order is bottomSheet, navigationView, resetSetting, routeLineStyle, routeLineTitle;
      // with only routeLineStyle and routeLineTitle missing, the message names routeLineStyle.
      id = R.id.bottomSheet;
      NestedScrollView bottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheet == null) {
        break missingId;
      }

      id = R.id.navigationView;
      NavigationView navigationView = ViewBindings.findChildViewById(rootView, id);
      if (navigationView == null) {
        break missingId;
      }

      id = R.id.resetSetting;
      TextView resetSetting = ViewBindings.findChildViewById(rootView, id);
      if (resetSetting == null) {
        break missingId;
      }

      id = R.id.routeLineStyle;
      RecyclerView routeLineStyle = ViewBindings.findChildViewById(rootView, id);
      if (routeLineStyle == null) {
        break missingId;
      }

      id = R.id.routeLineTitle;
      TextView routeLineTitle = ViewBindings.findChildViewById(rootView, id);
      if (routeLineTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a CoordinatorLayout, after all five
      // children were already found.
      return new RouteLineStyleActivityBinding((CoordinatorLayout) rootView, bottomSheet,
          navigationView, resetSetting, routeLineStyle, routeLineTitle);
    }
    // Only a break reaches here, and id still holds the failed lookup's ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
