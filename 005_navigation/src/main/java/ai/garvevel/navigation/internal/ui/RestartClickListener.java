/*
 * On click, tells the instruction list listener the main route's origin, asks the view model to
 * restart, then syncs the pause button with the model's paused state.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.PauseButton;
import ai.garvevel.navigation.ui.instruction.InstructionView;

import android.view.View;

public final class RestartClickListener implements View.OnClickListener {

  public final InstructionView instructionView;

  public RestartClickListener(InstructionView instructionView) {
    this.instructionView = instructionView;
  }

  @Override
  public void onClick(View v) {
    // The listener is skipped if either it or the view model is null. The origin itself is passed
    // on as is, even if null.
    if (instructionView.instructionListListener != null && instructionView.navigationViewModel != null) {
      instructionView.instructionListListener.onClickRestartButton(instructionView.navigationViewModel.getOriginLocationOfMainRoute());
    }
    if (instructionView.navigationViewModel != null) {
      instructionView.navigationViewModel.setRestart();
      PauseButton pauseButton = instructionView.pauseButton;
      // The paused state is read back from the model after setRestart rather than assumed, and the
      // button flag and display follow it.
      boolean paused = instructionView.navigationViewModel.isPaused();
      pauseButton.paused = paused;
      if (paused) {
        pauseButton.showPaused();
      } else {
        pauseButton.showResumed();
      }
    }
  }
}
