/*
 * Replays queued dead-reckoning fixes to the location updater on the handler's thread, one per
 * run. start makes the first queued fix current and posts run. run delivers current, asks for more
 * when the queue is low, then takes the next fix and reschedules itself. add refills the queue and
 * restarts the loop if it had drained while running.
 */
package ai.garvevel.navigation.core.location.reckoning;

import ai.garvevel.navigation.core.location.DeadReckoningLocationDispatcher;
import ai.garvevel.navigation.core.navigation.LocationUpdater;

import android.location.Location;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Feeds made-up fixes to the location updater at the pace of their timestamps. When no more than
 * five are left, it asks for the next step's fixes, which arrive through add.
 */
public class GarveVelDeadReckoningRouteLocationDispatcher implements DeadReckoningLocationDispatcher, Runnable {

    private static final int LOW_QUEUE_SIZE = 5;

    private final CopyOnWriteArrayList<Location> pending;
    private final LocationUpdater locationUpdater;
    private final ICollectionNextStepData nextStepData;
    private final Handler handler = new Handler();
    /**
     * The fix the next run delivers; null means the loop is idle, which add checks to restart it.
     */
    private Location current;
    private boolean running;

    public GarveVelDeadReckoningRouteLocationDispatcher(List<Location> locations, LocationUpdater locationUpdater,
                                                        ICollectionNextStepData nextStepData) {
        this.pending = new CopyOnWriteArrayList<>(locations);
        this.locationUpdater = locationUpdater;
        this.nextStepData = nextStepData;
    }

    @Override
    public void start() {
        running = true;
        // A current fix left over from before stop has not been delivered yet, so start resumes
        // with it.
        if (current == null && !pending.isEmpty()) {
            current = pending.remove(0);
        }
        handler.removeCallbacks(this);
        handler.post(this);
    }

    @Override
    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void add(List<Location> locations) {
        pending.addAll(locations);
        // When current is set, a run is already scheduled; posting another would deliver fixes
        // twice.
        if (running && current == null) {
            current = pending.remove(0);
            handler.post(this);
        }
    }

    @Override
    public void run() {
        if (!running || current == null) {
            return;
        }
        Location location = current;
        locationUpdater.updateLocation(location);
        // Counted after current was taken out: with 6 fixes pending no request is made, and after
        // the next removal 5 remain, so the following run asks.
        if (pending.size() <= LOW_QUEUE_SIZE && nextStepData != null) {
            nextStepData.onCollectionNextStepData();
        }
        if (pending.isEmpty()) {
            current = null;
            return;
        }
        current = pending.remove(0);
        // Fixes stamped 1000 and 2000 ms are 1000 ms apart; a next fix stamped no later than this
        // one goes out at once.
        handler.postDelayed(this, Math.max(0, current.getTime() - location.getTime()));
    }

    /**
     * Asked for the next step's fixes when the queue runs low.
     */
    public interface ICollectionNextStepData {
        void onCollectionNextStepData();
    }
}
