/*
 * Binds a small row layout with a LinearLayout root that holds an AlphaTileView and a TextView
 * named colorValue. inflate builds the row and passes it to bind. bind resolves the two ids in
 * order and throws NullPointerException naming the first one not found.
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

import com.skydoves.colorpickerview.AlphaTileView;

public final class ItemColorSelectorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Uses the same id name, alphaTileView, as the color picker dialog layout, but the lookup
   * searches only within this row's tree.
   */
  @NonNull
  public final AlphaTileView alphaTileView;

  @NonNull
  public final TextView colorValue;

  private ItemColorSelectorBinding(@NonNull LinearLayout rootView,
      @NonNull AlphaTileView alphaTileView, @NonNull TextView colorValue) {
    this.rootView = rootView;
    this.alphaTileView = alphaTileView;
    this.colorValue = colorValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemColorSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * For a row that its container will add later, pass attachToParent false; the row still receives
   * layout params generated from parent.
   */
  @NonNull
  public static ItemColorSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_color_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemColorSelectorBinding bind(@NonNull View rootView) {
    // The first view that is not found leaves the block; its id is reported below.
    int id;
    missingId: {
      id = R.id.alphaTileView;
      AlphaTileView alphaTileView = ViewBindings.findChildViewById(rootView, id);
      if (alphaTileView == null) {
        break missingId;
      }

      id = R.id.colorValue;
      TextView colorValue = ViewBindings.findChildViewById(rootView, id);
      if (colorValue == null) {
        break missingId;
      }

      // Reached only when both lookups succeed; the root must be a LinearLayout or the cast fails.
      return new ItemColorSelectorBinding((LinearLayout) rootView, alphaTileView, colorValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
