/*
 * Gives typed access to the views of developer_options_activity, whose root is a NestedScrollView.
 * inflate always leads to bind, which finds four required children by id and throws a
 * NullPointerException naming the first one that is missing. The layout, and with it this binding,
 * holds the entry to CSV log management and the developer options list.
 */
package ai.garvevel.navigation.developer.databinding;

import ai.garvevel.navigation.developer.R;
import ai.garvevel.navigation.developer.view.BaseTitleLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class DeveloperOptionsActivityBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final RelativeLayout csvLogsManagement;

  @NonNull
  public final TextView csvLogsManagementText;

  @NonNull
  public final RecyclerView recycleViewDeveloper;

  @NonNull
  public final BaseTitleLayout titleLayout;

  private DeveloperOptionsActivityBinding(@NonNull NestedScrollView rootView,
      @NonNull RelativeLayout csvLogsManagement, @NonNull TextView csvLogsManagementText,
      @NonNull RecyclerView recycleViewDeveloper, @NonNull BaseTitleLayout titleLayout) {
    this.rootView = rootView;
    this.csvLogsManagement = csvLogsManagement;
    this.csvLogsManagementText = csvLogsManagementText;
    this.recycleViewDeveloper = recycleViewDeveloper;
    this.titleLayout = titleLayout;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DeveloperOptionsActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeveloperOptionsActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is never attached during inflation, so bind receives the scroll view itself; a true
    // attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.developer_options_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeveloperOptionsActivityBinding bind(@NonNull View rootView) {
    // Each lookup stores its id so the first missing view can be named in the exception.
    int id;
    // A null result jumps past the return to the throw, so a binding is built only after every
    // lookup succeeds.
    missingId: {
      id = R.id.csvLogsManagement;
      RelativeLayout csvLogsManagement = ViewBindings.findChildViewById(rootView, id);
      if (csvLogsManagement == null) {
        break missingId;
      }

      id = R.id.csvLogsManagementText;
      TextView csvLogsManagementText = ViewBindings.findChildViewById(rootView, id);
      if (csvLogsManagementText == null) {
        break missingId;
      }

      id = R.id.recycleViewDeveloper;
      RecyclerView recycleViewDeveloper = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewDeveloper == null) {
        break missingId;
      }

      id = R.id.titleLayout;
      BaseTitleLayout titleLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleLayout == null) {
        break missingId;
      }

      // The root is cast rather than looked up; a root that is not a NestedScrollView throws
      // ClassCastException here.
      return new DeveloperOptionsActivityBinding((NestedScrollView) rootView, csvLogsManagement,
          csvLogsManagementText, recycleViewDeveloper, titleLayout);
    }
    // id holds the lookup that failed, so the message names that resource, for example its
    // package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
