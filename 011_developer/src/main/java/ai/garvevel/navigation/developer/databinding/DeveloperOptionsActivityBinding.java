/*
 * Holds the views of the developer options screen under a NestedScrollView root: two
 * RelativeLayout rows, each with a TextView, plus a RecyclerView and a BaseTitleLayout. Callers
 * either create it with inflate, which hands the new tree to bind, or call bind on a tree they
 * already have. bind resolves six ids in a fixed order and stops at the first one that is absent,
 * throwing with that id's resource name. Otherwise every field is set and never changes.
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
  /**
   * Root of the tree; bind requires the view passed in to be a NestedScrollView and casts it.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final RelativeLayout csvLogsManagement;

  @NonNull
  public final TextView csvLogsManagementText;

  @NonNull
  public final RelativeLayout navigationRecord;

  @NonNull
  public final TextView navigationRecordText;

  /**
   * Only the reference is stored; no adapter or layout manager is set on it here.
   */
  @NonNull
  public final RecyclerView recycleViewDeveloper;

  @NonNull
  public final BaseTitleLayout titleLayout;

  private DeveloperOptionsActivityBinding(@NonNull NestedScrollView rootView,
      @NonNull RelativeLayout csvLogsManagement, @NonNull TextView csvLogsManagementText,
      @NonNull RelativeLayout navigationRecord, @NonNull TextView navigationRecordText,
      @NonNull RecyclerView recycleViewDeveloper, @NonNull BaseTitleLayout titleLayout) {
    this.rootView = rootView;
    this.csvLogsManagement = csvLogsManagement;
    this.csvLogsManagementText = csvLogsManagementText;
    this.navigationRecord = navigationRecord;
    this.navigationRecordText = navigationRecordText;
    this.recycleViewDeveloper = recycleViewDeveloper;
    this.titleLayout = titleLayout;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with no parent, so the root is inflated without container
   * layout params and is not attached.
   */
  @NonNull
  public static DeveloperOptionsActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeveloperOptionsActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from adding the view, while a non-null parent still shapes
    // its layout params.
    View root = inflater.inflate(R.layout.developer_options_activity, parent, false);
    if (attachToParent) {
      // Requires parent to be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeveloperOptionsActivityBinding bind(@NonNull View rootView) {
    // The first view that is not found leaves the block; its id is reported below.
    int id;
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

      id = R.id.navigationRecord;
      RelativeLayout navigationRecord = ViewBindings.findChildViewById(rootView, id);
      if (navigationRecord == null) {
        break missingId;
      }

      id = R.id.navigationRecordText;
      TextView navigationRecordText = ViewBindings.findChildViewById(rootView, id);
      if (navigationRecordText == null) {
        break missingId;
      }

      id = R.id.recycleViewDeveloper;
      RecyclerView recycleViewDeveloper = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewDeveloper == null) {
        break missingId;
      }

      // Checked last; if only this view were absent, the other five lookups would already have
      // succeeded and the error would name titleLayout.
      id = R.id.titleLayout;
      BaseTitleLayout titleLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleLayout == null) {
        break missingId;
      }

      return new DeveloperOptionsActivityBinding((NestedScrollView) rootView, csvLogsManagement,
          csvLogsManagementText, navigationRecord, navigationRecordText, recycleViewDeveloper,
          titleLayout);
    }
    // Resource name of the failing id; getResourceName throws Resources.NotFoundException if the
    // id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
