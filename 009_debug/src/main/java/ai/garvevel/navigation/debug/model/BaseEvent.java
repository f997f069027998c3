package ai.garvevel.navigation.debug.model;

/**
 * Common part of every replay event, written by Gson as "type", "index", "time" and "offset".
 * type is one of the EventType codes, index the event's place in its sequence, time the wall clock
 * in milliseconds and offset the milliseconds since the previous event of the sequence.
 */
public class BaseEvent {
    private int type;
    private long index;
    private long time;
    private long offset;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }
}
