/*
 * Turns each non-null banner-instruction map into a banner-update event, stamps it through the
 * base class and appends it to the replay report. A null update is dropped without using an index.
 */
package ai.garvevel.navigation.debug.interceptor;

import ai.garvevel.navigation.debug.data.NavDataManager;
import ai.garvevel.navigation.debug.model.ReplayBannerUpdateEventModel;

import java.util.Map;

public class DebugInstructionObserver extends BaseReplayObserver<Map<String, Object>> {

    @Override
    public void onChanged(Map<String, Object> data) {
        if (data == null) {
            return;
        }
        ReplayBannerUpdateEventModel bannerUpdateEventModel = new ReplayBannerUpdateEventModel(data);
        insetBaseData(bannerUpdateEventModel);
        NavDataManager.appendReplayReport(bannerUpdateEventModel);
    }
}
