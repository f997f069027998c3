/*
 * Binds a row under a LinearLayout root that holds a LinearLayout, a Material Slider and a
 * TextView named seekBarValue. inflate creates the row from its layout and passes it to bind. bind
 * resolves layoutSeekBar, numberSeekbar and seekBarValue in that order and throws, naming the
 * first id that is absent.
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

import com.google.android.material.slider.Slider;

public final class ItemSeekBarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Kept apart from rootView; bind gets it from an id lookup rather than from the root cast.
   */
  @NonNull
  public final LinearLayout layoutSeekBar;

  /**
   * A Material Slider rather than a platform SeekBar, so its value is a float.
   */
  @NonNull
  public final Slider numberSeekbar;

  @NonNull
  public final TextView seekBarValue;

  private ItemSeekBarBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout layoutSeekBar,
      @NonNull Slider numberSeekbar, @NonNull TextView seekBarValue) {
    this.rootView = rootView;
    this.layoutSeekBar = layoutSeekBar;
    this.numberSeekbar = numberSeekbar;
    this.seekBarValue = seekBarValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSeekBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSeekBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_seek_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSeekBarBinding bind(@NonNull View rootView) {
    // The first view that is not found leaves the block; its id is reported below.
    int id;
    missingId: {
      id = R.id.layoutSeekBar;
      LinearLayout layoutSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (layoutSeekBar == null) {
        break missingId;
      }

      id = R.id.numberSeekbar;
      // findChildViewById returns the view typed to this local, so a view with this id that is not
      // a Slider fails here with ClassCastException.
      Slider numberSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (numberSeekbar == null) {
        break missingId;
      }

      id = R.id.seekBarValue;
      TextView seekBarValue = ViewBindings.findChildViewById(rootView, id);
      if (seekBarValue == null) {
        break missingId;
      }

      return new ItemSeekBarBinding((LinearLayout) rootView, layoutSeekBar, numberSeekbar,
          seekBarValue);
    }
    // Uses the id of the lookup that failed; a missing seekBarValue, for example, yields a message
    // ending in id/seekBarValue.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
