/*
 * Wraps a ReplayLocationModel as a replay event tagged TYPE_SNAP_LOCATION. The snap-location
 * observer builds one for each recorded fix.
 */
package ai.garvevel.navigation.debug.model;

public class ReplaySnapLocationEventModel extends BaseEvent {

    private ReplayLocationModel data;

    public ReplaySnapLocationEventModel(ReplayLocationModel location){
        this.data = location;
        setType(EventType.TYPE_SNAP_LOCATION);
    }

    public ReplayLocationModel getData() {
        return data;
    }

    public void setData(ReplayLocationModel data) {
        this.data = data;
    }
}
