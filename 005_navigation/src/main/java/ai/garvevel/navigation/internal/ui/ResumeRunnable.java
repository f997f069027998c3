/*
 * Resets the controller's summary state when run, which lets it serve as a posted task.
 */
package ai.garvevel.navigation.internal.ui;

public final class ResumeRunnable implements Runnable {

    public final SummaryStateController controller;

    public ResumeRunnable(SummaryStateController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.resetSummary();
    }
}
