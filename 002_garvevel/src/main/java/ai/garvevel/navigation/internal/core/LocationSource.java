/*
 * A source of fixes that stand in for the location engine's, such as a dead-reckoning replay.
 */
package ai.garvevel.navigation.internal.core;

import java.util.ArrayList;

public abstract class LocationSource {
    public abstract void start();

    public abstract void stop();

    public abstract void addLocations(ArrayList list);

    /**
     * Stops the source for good when the session ends.
     */
    public void release() {
        stop();
    }
}
