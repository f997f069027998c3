/*
 * Flips the pause button's paused flag on each click, switches its display to match, and reports
 * the new flag to the view model.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.NavigationViewModel;
import ai.garvevel.navigation.ui.PauseButton;
import ai.garvevel.navigation.ui.instruction.InstructionView;

import android.view.View;

public final class PauseToggleClickListener implements View.OnClickListener {

    public final InstructionView instructionView;

    public PauseToggleClickListener(InstructionView instructionView) {
        this.instructionView = instructionView;
    }

    @Override
    public void onClick(View v) {
        NavigationViewModel viewModel = instructionView.navigationViewModel;
        PauseButton pauseButton = instructionView.pauseButton;
        if (pauseButton.paused) {
            pauseButton.paused = false;
            pauseButton.showResumed();
        } else {
            pauseButton.paused = true;
            pauseButton.showPaused();
        }
        // The model gets the flag after the flip, so the button and the model end up with the same
        // value.
        viewModel.setPaused(pauseButton.paused);
    }
}
