/*
 * Pairs a fixed timestamp with a new DeadReckoningState allocated for the given size.
 */
package ai.garvevel.navigation.internal.core;

public final class TimedSampleHolder {
    public final long timestamp;
    public final DeadReckoningState buffer;

    public TimedSampleHolder(long timestamp, int size) {
        this.timestamp = timestamp;
        buffer = new DeadReckoningState(size);
    }
}
