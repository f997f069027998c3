/*
 * Wraps the view tree of the color picker dialog layout and keeps direct references to its nine
 * named child views, so callers avoid repeated lookups. inflate builds the tree from the layout
 * resource and hands it to bind. bind looks up every required child by id in a fixed order and
 * either returns a complete binding or throws, naming the first id it could not find. All fields
 * are final, so a binding never changes after it is built.
 */
package ai.garvevel.navigation.developer.databinding;

import ai.garvevel.navigation.developer.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.skydoves.colorpickerview.AlphaTileView;
import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.sliders.AlphaSlideBar;
import com.skydoves.colorpickerview.sliders.BrightnessSlideBar;

public final class ColorPickerDialogLayoutBinding implements ViewBinding {
  /**
   * Root of the inflated tree; bind casts the view it is given to ScrollView, so the layout's top
   * element must be one.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final AlphaSlideBar alphaSlideBar;

  @NonNull
  public final FrameLayout alphaSlideBarFrame;

  @NonNull
  public final AlphaTileView alphaTileView;

  @NonNull
  public final BrightnessSlideBar brightnessSlideBar;

  @NonNull
  public final FrameLayout brightnessSlideBarFrame;

  /**
   * Bound to the view with id cancel_btn; the field name drops the underscore, and selectBtn
   * likewise maps to select_btn.
   */
  @NonNull
  public final TextView cancelBtn;

  @NonNull
  public final ColorPickerView colorPickerView;

  @NonNull
  public final FrameLayout colorPickerViewFrame;

  @NonNull
  public final TextView selectBtn;

  private ColorPickerDialogLayoutBinding(@NonNull ScrollView rootView,
      @NonNull AlphaSlideBar alphaSlideBar, @NonNull FrameLayout alphaSlideBarFrame,
      @NonNull AlphaTileView alphaTileView, @NonNull BrightnessSlideBar brightnessSlideBar,
      @NonNull FrameLayout brightnessSlideBarFrame, @NonNull TextView cancelBtn,
      @NonNull ColorPickerView colorPickerView, @NonNull FrameLayout colorPickerViewFrame,
      @NonNull TextView selectBtn) {
    this.rootView = rootView;
    this.alphaSlideBar = alphaSlideBar;
    this.alphaSlideBarFrame = alphaSlideBarFrame;
    this.alphaTileView = alphaTileView;
    this.brightnessSlideBar = brightnessSlideBar;
    this.brightnessSlideBarFrame = brightnessSlideBarFrame;
    this.cancelBtn = cancelBtn;
    this.colorPickerView = colorPickerView;
    this.colorPickerViewFrame = colorPickerViewFrame;
    this.selectBtn = selectBtn;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and stays detached
   * for the caller to place.
   */
  @NonNull
  public static ColorPickerDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ColorPickerDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params from parent
    // without adding the view; with a null parent no params are made.
    View root = inflater.inflate(R.layout.color_picker_dialog_layout, parent, false);
    // When attachToParent is true, parent must not be null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each child by id below rootView and stores those same view objects, so it can also
   * wrap a tree that was inflated elsewhere.
   */
  @NonNull
  public static ColorPickerDialogLayoutBinding bind(@NonNull View rootView) {
    // The first view that is not found leaves the block; its id is reported below.
    int id;
    missingId: {
      id = R.id.alphaSlideBar;
      AlphaSlideBar alphaSlideBar = ViewBindings.findChildViewById(rootView, id);
      if (alphaSlideBar == null) {
        break missingId;
      }

      id = R.id.alphaSlideBarFrame;
      FrameLayout alphaSlideBarFrame = ViewBindings.findChildViewById(rootView, id);
      if (alphaSlideBarFrame == null) {
        break missingId;
      }

      id = R.id.alphaTileView;
      AlphaTileView alphaTileView = ViewBindings.findChildViewById(rootView, id);
      if (alphaTileView == null) {
        break missingId;
      }

      id = R.id.brightnessSlideBar;
      BrightnessSlideBar brightnessSlideBar = ViewBindings.findChildViewById(rootView, id);
      if (brightnessSlideBar == null) {
        break missingId;
      }

      id = R.id.brightnessSlideBarFrame;
      FrameLayout brightnessSlideBarFrame = ViewBindings.findChildViewById(rootView, id);
      if (brightnessSlideBarFrame == null) {
        break missingId;
      }

      id = R.id.cancel_btn;
      TextView cancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (cancelBtn == null) {
        break missingId;
      }

      id = R.id.colorPickerView;
      ColorPickerView colorPickerView = ViewBindings.findChildViewById(rootView, id);
      if (colorPickerView == null) {
        break missingId;
      }

      id = R.id.colorPickerViewFrame;
      FrameLayout colorPickerViewFrame = ViewBindings.findChildViewById(rootView, id);
      if (colorPickerViewFrame == null) {
        break missingId;
      }

      id = R.id.select_btn;
      TextView selectBtn = ViewBindings.findChildViewById(rootView, id);
      if (selectBtn == null) {
        break missingId;
      }

      // Reached only after all nine lookups succeed; the cast throws ClassCastException if
      // rootView is not a ScrollView.
      return new ColorPickerDialogLayoutBinding((ScrollView) rootView, alphaSlideBar,
          alphaSlideBarFrame, alphaTileView, brightnessSlideBar, brightnessSlideBarFrame, cancelBtn,
          colorPickerView, colorPickerViewFrame, selectBtn);
    }
    // id still holds the last value assigned, which is the lookup that failed; a missing cancel
    // button, for example, gives a name of the form package:id/cancel_btn.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means no binding is ever returned with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
