/*
 * Records every SummaryModel change as a summary event: it is wrapped, passed to insetBaseData,
 * then appended to NavDataManager's replay report. Unlike the snap-location observer, it does not
 * check the recording flag.
 */
package ai.garvevel.navigation.debug.interceptor;

import ai.garvevel.navigation.debug.data.NavDataManager;
import ai.garvevel.navigation.debug.model.ReplaySummaryEventModel;
import ai.garvevel.navigation.ui.summary.SummaryModel;

public class DebugSummaryObserver extends BaseReplayObserver<SummaryModel>{
    @Override
    public void onChanged(SummaryModel summaryModel) {
        ReplaySummaryEventModel replaySummaryEventModel = new ReplaySummaryEventModel(summaryModel);
        insetBaseData(replaySummaryEventModel);
        NavDataManager.appendReplayReport(replaySummaryEventModel);
    }
}
