/*
 * Gives typed access to the views of the csv_logs_activity layout, whose root is a LinearLayout.
 * Both inflate overloads end in bind, which looks up each required child by id in a fixed order.
 * It returns a binding only if every lookup succeeds, and otherwise throws a NullPointerException
 * naming the first id that is missing. The fields are final and set once, so a binding always
 * refers to the one view tree it was built from.
 */
package ai.garvevel.navigation.developer.databinding;

import ai.garvevel.navigation.developer.R;
import ai.garvevel.navigation.developer.view.BaseTitleLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

public final class CsvLogsActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout csvEmptyState;

  @NonNull
  public final LinearLayout csvLogsRoot;

  @NonNull
  public final TextView csvRecordingStatus;

  @NonNull
  public final RecyclerView csvSessions;

  @NonNull
  public final MaterialButton csvStopAndShare;

  @NonNull
  public final MaterialButton csvStorageActions;

  @NonNull
  public final TextView csvSummary;

  @NonNull
  public final BaseTitleLayout titleLayout;

  private CsvLogsActivityBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout csvEmptyState, @NonNull LinearLayout csvLogsRoot,
      @NonNull TextView csvRecordingStatus, @NonNull RecyclerView csvSessions,
      @NonNull MaterialButton csvStopAndShare, @NonNull MaterialButton csvStorageActions,
      @NonNull TextView csvSummary, @NonNull BaseTitleLayout titleLayout) {
    this.rootView = rootView;
    this.csvEmptyState = csvEmptyState;
    this.csvLogsRoot = csvLogsRoot;
    this.csvRecordingStatus = csvRecordingStatus;
    this.csvSessions = csvSessions;
    this.csvStopAndShare = csvStopAndShare;
    this.csvStorageActions = csvStorageActions;
    this.csvSummary = csvSummary;
    this.titleLayout = titleLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CsvLogsActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without layout params from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CsvLogsActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so inflate returns the layout's own root rather than the parent;
    // passing the parent still gives the root its layout params. Attaching is done by hand
    // afterwards, which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.csv_logs_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CsvLogsActivityBinding bind(@NonNull View rootView) {
    // Each lookup stores its id so the first missing view can be named in the exception.
    int id;
    // Any failed lookup breaks out of this labeled block to the throw below; only a run that
    // reaches the end of the block returns a binding.
    missingId: {
      id = R.id.csvEmptyState;
      LinearLayout csvEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (csvEmptyState == null) {
        break missingId;
      }

      // csvLogsRoot is the root view itself, found by a cast rather than a lookup, so a root that
      // is not a LinearLayout throws ClassCastException here.
      LinearLayout csvLogsRoot = (LinearLayout) rootView;

      id = R.id.csvRecordingStatus;
      TextView csvRecordingStatus = ViewBindings.findChildViewById(rootView, id);
      if (csvRecordingStatus == null) {
        break missingId;
      }

      id = R.id.csvSessions;
      RecyclerView csvSessions = ViewBindings.findChildViewById(rootView, id);
      if (csvSessions == null) {
        break missingId;
      }

      id = R.id.csvStopAndShare;
      MaterialButton csvStopAndShare = ViewBindings.findChildViewById(rootView, id);
      if (csvStopAndShare == null) {
        break missingId;
      }

      id = R.id.csvStorageActions;
      MaterialButton csvStorageActions = ViewBindings.findChildViewById(rootView, id);
      if (csvStorageActions == null) {
        break missingId;
      }

      id = R.id.csvSummary;
      TextView csvSummary = ViewBindings.findChildViewById(rootView, id);
      if (csvSummary == null) {
        break missingId;
      }

      id = R.id.titleLayout;
      BaseTitleLayout titleLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleLayout == null) {
        break missingId;
      }

      return new CsvLogsActivityBinding((LinearLayout) rootView, csvEmptyState, csvLogsRoot,
          csvRecordingStatus, csvSessions, csvStopAndShare, csvStorageActions, csvSummary,
          titleLayout);
    }
    // id still holds the value of the lookup that failed, and getResourceName turns it into its
    // package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
