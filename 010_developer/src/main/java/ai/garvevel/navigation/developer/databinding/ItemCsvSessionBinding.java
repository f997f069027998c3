/*
 * Gives typed access to one session card from item_csv_session, whose root is a MaterialCardView.
 * CSVSessionAdapter inflates it once per ViewHolder with its parent but without attaching, then
 * fills these fields again on each bind. bind checks eight required children by id in a fixed
 * order and throws a NullPointerException naming the first missing one, so a holder never sees a
 * partly bound card.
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
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class ItemCsvSessionBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton csvDelete;

  @NonNull
  public final TextView csvRecordingBadge;

  @NonNull
  public final MaterialButton csvReplay;

  /**
   * The same object as the root: the adapter sets its stroke colour through this field.
   */
  @NonNull
  public final MaterialCardView csvSessionCard;

  @NonNull
  public final TextView csvSessionFiles;

  @NonNull
  public final TextView csvSessionId;

  @NonNull
  public final TextView csvSessionMeta;

  @NonNull
  public final MaterialButton csvShare;

  @NonNull
  public final MaterialButton csvViewFiles;

  private ItemCsvSessionBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton csvDelete, @NonNull TextView csvRecordingBadge,
      @NonNull MaterialButton csvReplay, @NonNull MaterialCardView csvSessionCard,
      @NonNull TextView csvSessionFiles, @NonNull TextView csvSessionId,
      @NonNull TextView csvSessionMeta, @NonNull MaterialButton csvShare,
      @NonNull MaterialButton csvViewFiles) {
    this.rootView = rootView;
    this.csvDelete = csvDelete;
    this.csvRecordingBadge = csvRecordingBadge;
    this.csvReplay = csvReplay;
    this.csvSessionCard = csvSessionCard;
    this.csvSessionFiles = csvSessionFiles;
    this.csvSessionId = csvSessionId;
    this.csvSessionMeta = csvSessionMeta;
    this.csvShare = csvShare;
    this.csvViewFiles = csvViewFiles;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCsvSessionBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the card gets no layout params from a container; the adapter uses the
    // three-argument overload instead.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCsvSessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attached during inflation, so the card itself is returned and bound; attaching
    // afterwards with attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.item_csv_session, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCsvSessionBinding bind(@NonNull View rootView) {
    // Each lookup stores its id so the first missing view can be named in the exception.
    int id;
    // Any failed lookup breaks to the throw after this block; returning the binding requires every
    // lookup to succeed.
    missingId: {
      id = R.id.csvDelete;
      MaterialButton csvDelete = ViewBindings.findChildViewById(rootView, id);
      if (csvDelete == null) {
        break missingId;
      }

      id = R.id.csvRecordingBadge;
      TextView csvRecordingBadge = ViewBindings.findChildViewById(rootView, id);
      if (csvRecordingBadge == null) {
        break missingId;
      }

      id = R.id.csvReplay;
      MaterialButton csvReplay = ViewBindings.findChildViewById(rootView, id);
      if (csvReplay == null) {
        break missingId;
      }

      // csvSessionCard is the root itself, cast rather than looked up, so a root that is not a
      // MaterialCardView throws ClassCastException here.
      MaterialCardView csvSessionCard = (MaterialCardView) rootView;

      id = R.id.csvSessionFiles;
      TextView csvSessionFiles = ViewBindings.findChildViewById(rootView, id);
      if (csvSessionFiles == null) {
        break missingId;
      }

      id = R.id.csvSessionId;
      TextView csvSessionId = ViewBindings.findChildViewById(rootView, id);
      if (csvSessionId == null) {
        break missingId;
      }

      id = R.id.csvSessionMeta;
      TextView csvSessionMeta = ViewBindings.findChildViewById(rootView, id);
      if (csvSessionMeta == null) {
        break missingId;
      }

      id = R.id.csvShare;
      MaterialButton csvShare = ViewBindings.findChildViewById(rootView, id);
      if (csvShare == null) {
        break missingId;
      }

      id = R.id.csvViewFiles;
      MaterialButton csvViewFiles = ViewBindings.findChildViewById(rootView, id);
      if (csvViewFiles == null) {
        break missingId;
      }

      return new ItemCsvSessionBinding((MaterialCardView) rootView, csvDelete, csvRecordingBadge,
          csvReplay, csvSessionCard, csvSessionFiles, csvSessionId, csvSessionMeta, csvShare,
          csvViewFiles);
    }
    // id still holds the lookup that failed, which getResourceName turns into its full resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
