package ai.garvevel.navigation.debug.ui.IView;

import java.util.List;

/**
 * What a recordings screen does for the rows of DebugNavRecordAdapter.
 */
public interface IGarveVelNavDebugIView {
    /**
     * Uploads the record's report.
     */
    void onExportData(String name);

    /**
     * Replays the record; fromImportRecord tells an imported record from a recorded one.
     */
    void onPlayRecord(String name, boolean fromImportRecord);

    void deleteRecord(String recordName);

    void deleteRecords(List<String> records);
}
