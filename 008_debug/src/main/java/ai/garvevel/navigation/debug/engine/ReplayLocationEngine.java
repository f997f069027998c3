/*
 * Subclasses build the fix list and hand it in. The first requestLocationUpdates starts playback
 * by posting run on the main handler. Each run sends one fix, restamped to the current clocks, to
 * every callback, calls the onDispatched hook, then schedules itself for the next fix. Removing
 * the last callback pauses playback, and a later request resumes at the same index. A speed change
 * takes effect from the next scheduled gap.
 */
package ai.garvevel.navigation.debug.engine;

import ai.garvevel.maps.location.engine.LocationEngine;
import ai.garvevel.maps.location.engine.LocationEngineCallback;
import ai.garvevel.maps.location.engine.LocationEngineRequest;
import ai.garvevel.maps.location.engine.LocationEngineResult;
import ai.garvevel.navigation.debug.inter.IDebugReplaySpeed;

import android.app.PendingIntent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import timber.log.Timber;

/**
 * Plays a list of recorded fixes to its callbacks on the main looper, spaced by their recorded
 * times divided by the speed. Speed steps by 0.5 and never goes below 0.5, like
 * DebugGNSSLocationDispatcher, so both stay in step.
 */
abstract class ReplayLocationEngine implements LocationEngine, Runnable, IDebugReplaySpeed {
    /**
     * Used when two fixes have equal or falling times, e.g. duplicate timestamps; at speed 2 that
     * gap becomes 500 ms.
     */
    private static final long DEFAULT_DELAY_MILLIS = 1_000;
    /**
     * Bounds for every scheduled gap: at speed 4 a 100 ms gap rounds to 25 ms and is raised to 50
     * ms; a 20 s gap at speed 1 is cut to 5 s.
     */
    private static final long MIN_DELAY_MILLIS = 50;
    private static final long MAX_DELAY_MILLIS = 5_000;

    protected final List<Location> records;
    /**
     * Subclasses post their own delayed work here; removeCallbacks(this) clears only the pending
     * replay step, not their posts.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a callback added or removed while run iterates does not disturb the loop;
     * a callback added twice is held once.
     */
    private final CopyOnWriteArraySet<LocationEngineCallback<LocationEngineResult>> callbacks = new CopyOnWriteArraySet<>();

    /**
     * Only grows, so playback never rewinds; after a pause it resumes from here.
     */
    private int nextIndex;
    /**
     * Protected so subclasses scale their own delays by it; takes the values 0.5, 1.0, 1.5 and so
     * on.
     */
    protected double speed = 1.0;
    private boolean playing;
    @Nullable
    private Location lastLocation;

    ReplayLocationEngine(List<Location> records) {
        this.records = records;
        if (!records.isEmpty()) {
            // Lets getLastLocation return the first fix before any dispatch, so consumers can
            // place the start.
            lastLocation = fresh(records.get(0));
        }
    }

    /**
     * Called after the fix at index went out.
     */
    protected void onDispatched(int index, Location recorded) {
    }

    @Override
    public void run() {
        if (!playing || callbacks.isEmpty()) {
            return;
        }
        if (nextIndex >= records.size()) {
            playing = false;
            return;
        }
        int index = nextIndex;
        Location recorded = records.get(index);
        // Stored before the callbacks run, so getLastLocation from inside a callback already sees
        // this fix.
        lastLocation = fresh(recorded);
        LocationEngineResult result = LocationEngineResult.create(lastLocation);
        for (LocationEngineCallback<LocationEngineResult> callback : callbacks) {
            callback.onSuccess(result);
        }
        // The hook runs after all callbacks got the fix and before nextIndex moves, so
        // getCurrentIndex inside it still equals index.
        onDispatched(index, recorded);
        nextIndex++;
        if (nextIndex < records.size()) {
            // Gap measured from the fix just sent to the next: times 1000 and 2000 at speed 2 give
            // 500 ms.
            handler.postDelayed(this, delayBetween(index, nextIndex));
        } else {
            playing = false;
        }
    }

    @Override
    public void getLastLocation(@NonNull LocationEngineCallback<LocationEngineResult> callback) {
        if (lastLocation == null) {
            callback.onFailure(new IllegalStateException("The record has no location"));
            return;
        }
        callback.onSuccess(LocationEngineResult.create(lastLocation));
    }

    @Override
    public void requestLocationUpdates(@NonNull LocationEngineRequest request,
                                       @NonNull LocationEngineCallback<LocationEngineResult> callback,
                                       @Nullable Looper looper) {
        callbacks.add(callback);
        // Only the first subscription or a resume starts playback; later callbacks join the
        // running sequence. Removing a queued run first keeps it from stepping twice.
        if (!playing && nextIndex < records.size()) {
            playing = true;
            handler.removeCallbacks(this);
            handler.post(this);
        }
    }

    @Override
    public void requestLocationUpdates(@NonNull LocationEngineRequest request, PendingIntent pendingIntent) {
        Timber.w("Replay does not support PendingIntent location updates");
    }

    @Override
    public void removeLocationUpdates(@NonNull LocationEngineCallback<LocationEngineResult> callback) {
        callbacks.remove(callback);
        if (callbacks.isEmpty()) {
            playing = false;
            handler.removeCallbacks(this);
        }
    }

    @Override
    public void removeLocationUpdates(PendingIntent pendingIntent) {
        Timber.w("Replay does not support PendingIntent location updates");
    }

    @Override
    public double forward() {
        speed = speed + 0.5;
        return speed;
    }

    @Override
    public double down() {
        // Floor at 0.5 keeps the divisor in delayBetween positive.
        if (speed > 0.5) {
            speed = speed - 0.5;
        }
        return speed;
    }

    public int getCurrentIndex() {
        return nextIndex;
    }

    public int getRecordCount() {
        return records.size();
    }

    /** The recorded gap between two fixes at the current speed, within 50 ms and 5 s. */
    private long delayBetween(int fromIndex, int toIndex) {
        long delta = records.get(toIndex).getTime() - records.get(fromIndex).getTime();
        if (delta <= 0) {
            delta = DEFAULT_DELAY_MILLIS;
        }
        // 1000 ms at speed 1.5 is 666.67, rounded to 667.
        long adjusted = Math.round(delta / speed);
        return Math.max(MIN_DELAY_MILLIS, Math.min(MAX_DELAY_MILLIS, adjusted));
    }

    /** A copy stamped with the current clocks, so the replayed fix looks fresh to its consumers. */
    private static Location fresh(Location recorded) {
        // Copy, so the recorded list keeps its original times for delayBetween.
        Location location = new Location(recorded);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
