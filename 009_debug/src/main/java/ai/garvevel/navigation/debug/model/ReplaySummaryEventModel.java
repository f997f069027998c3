/*
 * Wraps a SummaryModel as a replay event tagged TYPE_SUMMARY. The accessors are named for the
 * summary, while the field is named data.
 */
package ai.garvevel.navigation.debug.model;

import ai.garvevel.navigation.ui.summary.SummaryModel;

public class ReplaySummaryEventModel extends BaseEvent{

    SummaryModel data;

    public ReplaySummaryEventModel(SummaryModel data){
        this.data = data;
        setType(EventType.TYPE_SUMMARY);
    }

    public SummaryModel getSummaryModel() {
        return data;
    }

    public void setSummaryModel(SummaryModel summaryModel) {
        this.data = summaryModel;
    }
}
