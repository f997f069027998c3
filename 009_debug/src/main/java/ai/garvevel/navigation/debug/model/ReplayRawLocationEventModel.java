/*
 * Wraps a ReplayLocationModel as a replay event tagged TYPE_RAW_LOCATION.
 */
package ai.garvevel.navigation.debug.model;

public class ReplayRawLocationEventModel extends BaseEvent {

    private ReplayLocationModel data;

    public ReplayRawLocationEventModel(ReplayLocationModel location){
        this.data = location;
        setType(EventType.TYPE_RAW_LOCATION);
    }

    public ReplayLocationModel getData() {
        return data;
    }

    /**
     * Replaces the location without changing the type tag.
     */
    public void setData(ReplayLocationModel data) {
        this.data = data;
    }
}
