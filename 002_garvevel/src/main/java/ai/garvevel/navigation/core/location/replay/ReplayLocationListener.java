package ai.garvevel.navigation.core.location.replay;

import android.location.Location;

/**
 * Receives each location as it is replayed.
 */
public interface ReplayLocationListener {
    void onLocationReplay(Location location);
}
