/*
 * Observes banner state and passes each non-null value to the summary sheet's progress update with
 * false as the second argument.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.summary.SummaryBottomSheet;

import androidx.lifecycle.Observer;

public final class InstructionSummaryObserver implements Observer {

    public final SummaryBottomSheet sheet;

    public InstructionSummaryObserver(SummaryBottomSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public final void onChanged(Object o) {
        // The observed value must be a BannerState or null, or the cast throws.
        BannerState t = (BannerState) o;
        if (t != null) {
            sheet.updateProgress(t, false);
        }
    }
}
