package ai.garvevel.navigation.debug.model;

/**
 * A voice announcement that was played, typed TYPE_VOICE.
 */
public class ReplaySpeechEventModel extends BaseEvent {
    private Data data;

    public ReplaySpeechEventModel(Data data) {
        this.data = data;
        setType(EventType.TYPE_VOICE);
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * The announcement text as it was spoken.
     */
    public static class Data {
        private String announcement;

        public Data(String announcement) {
            this.announcement = announcement;
        }

        public String getAnnouncement() {
            return announcement;
        }
    }
}
