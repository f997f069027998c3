package ai.garvevel.navigation.core.navigator;

import android.location.Location;

/**
 * Called with every processed location fix and the progress computed for it.
 */
public interface ProgressChangeListener {
    void onProgressChange(Location location, NavProgress navProgress);
}
