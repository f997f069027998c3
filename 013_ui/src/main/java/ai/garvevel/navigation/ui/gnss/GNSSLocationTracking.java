/*
 * Runs a repeating one-second tick on a Handler bound to the constructing thread's Looper:
 * startTracking posts the runnable, each run posts it again, and stopTracking clears the pending
 * callbacks to end the loop.
 */
package ai.garvevel.navigation.ui.gnss;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import androidx.lifecycle.MutableLiveData;

public class GNSSLocationTracking {
    private MutableLiveData<Location> locationData;
    private Handler handler;
    private static final int UPDATE_INTERVAL_MS = 1000;

    public GNSSLocationTracking(Context context, MutableLiveData<Location> locationData) {
        this.locationData = locationData;
        handler = new Handler();
    }

    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            scheduleNextUpdate();
        }
    };

    private void scheduleNextUpdate() {
        handler.postDelayed(updateRunnable, UPDATE_INTERVAL_MS);
    }

    public void startTracking() {
        scheduleNextUpdate();
    }

    public void stopTracking() {
        // Passing null removes every callback and message of this handler, not only
        // updateRunnable.
        handler.removeCallbacksAndMessages(null);
    }
}
