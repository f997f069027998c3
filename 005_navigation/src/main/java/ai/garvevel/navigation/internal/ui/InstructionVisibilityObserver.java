/*
 * Shows or hides the instruction layout with the view's animations when the observed Boolean
 * changes, then stores that value in isInstructionShown. A null value is ignored.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.instruction.InstructionView;

import android.view.View;

import androidx.lifecycle.Observer;

public final class InstructionVisibilityObserver implements Observer<Boolean> {
  public final InstructionView instructionView;

  public InstructionVisibilityObserver(InstructionView instructionView) {
    this.instructionView = instructionView;
  }

  @Override
  public void onChanged(Boolean isInstructionViewVisible) {
    if (isInstructionViewVisible != null) {
      if (isInstructionViewVisible) {
        // The show animation plays only when the layout is INVISIBLE or GONE, so repeated true
        // values do not replay it.
        if (instructionView.instructionLayout.getVisibility() == View.INVISIBLE
                || instructionView.instructionLayout.getVisibility() == View.GONE) {
          instructionView.instructionLayout.startAnimation(instructionView.showAnimation);
          instructionView.instructionLayout.setVisibility(View.VISIBLE);
        }
      } else if (instructionView.isInstructionShown && instructionView.instructionLayout.getVisibility() == View.VISIBLE) {
        instructionView.instructionLayout.startAnimation(instructionView.hideAnimation);
        instructionView.instructionLayout.setVisibility(View.GONE);
      }
      // The flag is stored whether or not an animation played.
      instructionView.isInstructionShown = isInstructionViewVisible;
    }
  }
}
