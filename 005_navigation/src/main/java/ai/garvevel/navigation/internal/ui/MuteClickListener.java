/*
 * On each click, toggles the sound button's mute state and passes the value returned by toggleMute
 * to the view model.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.instruction.InstructionView;

import android.view.View;

public final class MuteClickListener implements View.OnClickListener {

  public final InstructionView instructionView;

  public MuteClickListener(InstructionView instructionView) {
    this.instructionView = instructionView;
  }

  @Override
  public void onClick(View v) {
    instructionView.navigationViewModel.setMuted(instructionView.soundButton.toggleMute());
  }
}
