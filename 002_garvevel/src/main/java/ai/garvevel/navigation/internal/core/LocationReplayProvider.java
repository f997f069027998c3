/*
 * Replays a queue of locations to a tracker, spacing deliveries by the time gap between
 * consecutive fixes. When the queue runs low, it tops it up from the navigator's dead-reckoning
 * predictions. start and run both deliver currentLocation and then call advance. advance takes the
 * next fix and schedules the next run, so only one run is pending at a time.
 */
package ai.garvevel.navigation.internal.core;

import android.location.Location;
import android.os.Handler;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocationReplayProvider extends LocationSource implements Runnable {
    public Location currentLocation;
    public final CopyOnWriteArrayList<Location> pending;
    public final Handler handler;
    public final LocationTracker listener;
    public final NavigationController navigator;

    public LocationReplayProvider(ArrayList<Location> locations, LocationTracker listener, NavigationController navigator) {
        this.listener = listener;
        this.navigator = navigator;
        if (locations != null && !locations.isEmpty()) {
            this.pending = new CopyOnWriteArrayList<>(locations);
            // The first fix becomes current immediately, so the queue holds only the rest.
            currentLocation = this.pending.remove(0);
            handler = new Handler();
        } else
            throw new IllegalArgumentException("Non-null and non-empty location list required.");
    }

    @Override
    public void run() {
        Location location = currentLocation;
        listener.handleLocation(location);
        advance();
    }

    @Override
    public void start() {
        Location location = currentLocation;
        listener.handleLocation(location);
        advance();
    }

    @Override
    public void stop() {
        // currentLocation is kept; only the queued fixes and any scheduled run are dropped.
        this.pending.clear();
        this.handler.removeCallbacks(this);
    }

    @Override
    public void addLocations(ArrayList list) {
        boolean wasEmpty = this.pending.isEmpty();
        this.pending.addAll(list);
        // An empty queue means playback had stalled, so any pending run is cancelled and advance
        // restarts the chain.
        if (wasEmpty) {
            this.handler.removeCallbacks(this);
            advance();
        }
    }

    public void advance() {
        if (this.pending.isEmpty()) {
            handler.removeCallbacks(this);
        } else {
            long timestamp = this.currentLocation.getTime();
            this.currentLocation = this.pending.remove(0);
            // The delay is the gap between fix times. For example, fixes at 5,000 and 6,000 ms
            // schedule the next run 1000 ms later.
            long delay = this.currentLocation.getTime() - timestamp;
            this.handler.postDelayed(this, delay);
            // Refill the queue with predicted locations when it runs low.
            if (this.pending.size() <= 5) {
                NavigationController navigator = this.navigator;
                ArrayList newLocations = (ArrayList) navigator.deadReckoning.predictLocations(false);
                if (newLocations.isEmpty()) {
                    // An empty prediction still advances the step index, so a second call samples
                    // the following step. This retry happens only on routes with more than one
                    // leg; otherwise refilling is skipped.
                    if (navigator.deadReckoning.route != null && navigator.deadReckoning.route.legs() != null && navigator.deadReckoning.route.legs().size() > 1) {
                        newLocations = (ArrayList) navigator.deadReckoning.predictLocations(false);
                    } else
                        return;
                }
                if (navigator.locationSource == this) {
                    this.pending.addAll(newLocations);
                } else {
                    navigator.locationSource.addLocations(newLocations);
                }
                navigator.pendingLocations.addAll(newLocations);
            }
        }
    }


}
