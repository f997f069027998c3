/*
 * Applies each non-null banner state to the InstructionView, calling showStateChange only when the
 * state differed and is not a BannerInstructionModel.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.instruction.InstructionView;

import androidx.lifecycle.Observer;

/**
 * Forwards banner state changes to the {@link InstructionView}.
 *
 */
public final class InstructionObserver implements Observer {

  public final InstructionView view;

  public InstructionObserver(InstructionView view) {
    this.view = view;
  }

  @Override
  public void onChanged(Object state) {
    BannerState bannerState = (BannerState) state;
    if (bannerState != null) {
      // Asked before applyState, so the answer reflects the view as it was before this update.
      boolean didShow = view.hasStateChanged(bannerState);
      view.applyState(bannerState);
      if (didShow && !(bannerState instanceof BannerInstructionModel)) {
        view.showStateChange(bannerState);
      }
    }
  }

}
