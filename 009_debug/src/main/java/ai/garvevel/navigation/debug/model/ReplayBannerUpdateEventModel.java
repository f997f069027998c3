package ai.garvevel.navigation.debug.model;

import java.util.Map;

/**
 * A banner update, typed TYPE_BANNER. data is the banner info map as the view model published it;
 * appendReplayReport rewrites its "coordinate" object into a "rawLocation" array.
 */
public class ReplayBannerUpdateEventModel extends BaseEvent {
    private Map<String, Object> data;

    public ReplayBannerUpdateEventModel(Map<String, Object> data) {
        this.data = data;
        setType(EventType.TYPE_BANNER);
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
