/*
 * Applies an observed visibility flag to the summary sheet: true shows the reroute progress bar
 * and blanks the arrival, remaining-time and remaining-distance texts; false hides the bar but
 * leaves the texts as they are. Null values are ignored.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.summary.SummaryBottomSheet;

import android.view.View;

import androidx.lifecycle.Observer;

public final class SummaryVisibilityObserver implements Observer {

    public final SummaryBottomSheet sheet;

    public SummaryVisibilityObserver(SummaryBottomSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public final void onChanged(Object o) {
        final Boolean showSummary = (Boolean) o;
        if (showSummary != null) {
            sheet.showSummary = showSummary;
            if (sheet.showSummary) {
                sheet.rerouteProgressBar.setVisibility(View.VISIBLE);
                sheet.arrivalTimeText.setText("");
                sheet.timeRemainingText.setText("");
                sheet.distanceRemainingText.setText("");
            } else {
                // INVISIBLE keeps the bar's layout space, so the sheet does not shift when it
                // hides.
                sheet.rerouteProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }
}
