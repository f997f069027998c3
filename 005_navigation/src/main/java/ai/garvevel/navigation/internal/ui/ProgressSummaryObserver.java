/*
 * On each progress change, refreshes the summary sheet from the view model's latest banner state
 * rather than from the progress value, passing true as the second argument.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.ui.NavigationViewModel;
import ai.garvevel.navigation.ui.summary.SummaryBottomSheet;

import androidx.lifecycle.Observer;

public final class ProgressSummaryObserver implements Observer {

    public final SummaryBottomSheet sheet;
    public final NavigationViewModel viewModel;

    public ProgressSummaryObserver(SummaryBottomSheet sheet, NavigationViewModel viewModel) {
        this.sheet = sheet;
        this.viewModel = viewModel;
    }

    @Override
    public final void onChanged(Object o) {
        NavProgress navProgress = (NavProgress) o;
        // When the view model has no banner state yet, the update is skipped.
        BannerState bannerState = (BannerState) viewModel.instructionModel.getValue();
        if (bannerState != null) {
            sheet.updateProgress(bannerState, true);
        }
    }
}
