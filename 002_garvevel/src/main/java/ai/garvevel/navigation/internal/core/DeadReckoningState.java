/*
 * The speed samples of the dead-reckoning projection: how many fixes have been seen since the last
 * reset, up to size, and the last of them, which the next speed is measured from.
 */
package ai.garvevel.navigation.internal.core;

import android.location.Location;

public final class DeadReckoningState {
    public final int size;
    public int sampleCount;
    public Location lastLocation;

    public DeadReckoningState(int size) {
        this.size = size;
    }

    /**
     * Starts the samples again from location.
     */
    public void reset(Location location) {
        lastLocation = location;
        sampleCount = location == null ? 0 : 1;
    }
}
