/*
 * Copies arrival time, remaining time and remaining distance from each non-null summary model into
 * the bottom sheet's text views, but only while the sheet's showSummary flag is false; other
 * updates are dropped.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.summary.SummaryBottomSheet;
import ai.garvevel.navigation.ui.summary.SummaryModel;

import androidx.lifecycle.Observer;

public final class SummaryObserver implements Observer<SummaryModel> {
  public final SummaryBottomSheet sheet;

  public SummaryObserver(SummaryBottomSheet sheet) {
    this.sheet = sheet;
  }

  @Override
  public void onChanged(SummaryModel summaryModel) {
    if (summaryModel != null && !sheet.showSummary) {
      sheet.arrivalTimeText.setText(summaryModel.arrivalTime);
      sheet.timeRemainingText.setText(summaryModel.timeRemainingSpanned);
      sheet.distanceRemainingText.setText(summaryModel.distanceText);
    }
  }
}
