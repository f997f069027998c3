package ai.garvevel.navigation.core.location;

import android.location.Location;

import java.util.List;

/**
 * Feeds locations made up while GPS is lost to the navigation session until stopped.
 */
public interface DeadReckoningLocationDispatcher {
    void start();

    void stop();

    /**
     * Appends locations to those still to be dispatched.
     */
    void add(List<Location> locations);
}
