/*
 * Replays the rows of a location CSV as a LocationEngine. The constructor loads every row once.
 * run() then sends one row per call, on the main looper, to all registered callbacks and reposts
 * itself after a delay. The delay is the gap between the two rows' timestamps divided by the speed
 * multiplier, then clamped. requestLocationUpdates starts playback, rewinding to the first row if
 * an earlier pass reached the end. Removing the last callback stops playback. togglePaused,
 * forward and down act on the same nextIndex, playing, paused and speedMultiplier state that run()
 * reads.
 */
package ai.garvevel.navigation.debug.engine;

import ai.garvevel.maps.location.engine.LocationEngine;
import ai.garvevel.maps.location.engine.LocationEngineCallback;
import ai.garvevel.maps.location.engine.LocationEngineRequest;
import ai.garvevel.maps.location.engine.LocationEngineResult;
import ai.garvevel.navigation.core.location.ISimulateLocation;
import ai.garvevel.navigation.debug.csv.CsvLocationData;
import ai.garvevel.navigation.debug.inter.IDebugReplaySpeed;

import android.app.PendingIntent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import timber.log.Timber;

/**
 * LocationEngine implementation for replaying location CSV data.
 * <p>
 * Emits historical Locations at a configurable 0.5x-10.0x speed.
 */
public final class CSVReplayLocationEngine implements LocationEngine, Runnable, IDebugReplaySpeed, ISimulateLocation {
    private static final String PROVIDER = "nb_csv_replay";
    /**
     * Used in place of the timestamp gap when the next row's timestamp is not later than the
     * current one.
     */
    private static final long DEFAULT_DELAY_MILLIS = 1_000;
    /**
     * The scaled delay is clamped to the range from MIN_DELAY_MILLIS to MAX_DELAY_MILLIS.
     */
    private static final long MIN_DELAY_MILLIS = 50;
    private static final long MAX_DELAY_MILLIS = 5_000;
    private static final double MIN_SPEED = 0.5;
    private static final double MAX_SPEED = 10.0;

    private final List<CsvLocationData.Record> records;
    private final Handler handler;
    /**
     * A copy-on-write set lets callbacks be added or removed while run() is iterating over them.
     * Adding the same callback twice keeps one entry.
     */
    private final CopyOnWriteArraySet<LocationEngineCallback<LocationEngineResult>> callbacks = new CopyOnWriteArraySet<>();

    /**
     * Index of the next row to send. It equals records.size() once a pass has finished.
     */
    private int nextIndex;
    private double speedMultiplier;
    private boolean playing;
    private boolean paused;
    @Nullable
    private Location lastLocation;

    public CSVReplayLocationEngine(@NonNull File file, double initialSpeedMultiplier) throws IOException {
        records = CsvLocationData.read(file);
        // Rejecting an empty file keeps records.get(0) below, and the indexing in run(), within
        // range.
        if (records.isEmpty()) {
            throw new IOException("Location CSV contains no valid location rows");
        }
        speedMultiplier = clampSpeed(initialSpeedMultiplier);
        // run() always executes on the main looper. The looper argument of requestLocationUpdates
        // is not used.
        handler = new Handler(Looper.getMainLooper());
        // Seeding lastLocation with the first row lets getLastLocation succeed before playback
        // starts.
        lastLocation = createLocation(records.get(0));
    }

    @Override
    public void run() {
        // Returning without reposting ends the chain. It resumes only when togglePaused or
        // requestLocationUpdates posts run() again.
        if (!playing || paused || callbacks.isEmpty()) {
            return;
        }
        if (nextIndex >= records.size()) {
            playing = false;
            return;
        }

        CsvLocationData.Record record = records.get(nextIndex);
        // Each row sent becomes the last location that getLastLocation reports.
        lastLocation = createLocation(record);
        LocationEngineResult result = LocationEngineResult.create(lastLocation);
        for (LocationEngineCallback<LocationEngineResult> callback : callbacks) {
            callback.onSuccess(result);
        }

        // The delay is taken from the gap between the row just sent and the row that follows it.
        int dispatchedIndex = nextIndex;
        nextIndex++;
        if (nextIndex < records.size()) {
            handler.postDelayed(this, delayBetween(dispatchedIndex, nextIndex));
        } else {
            // After the last row, playing turns false. A later requestLocationUpdates call rewinds
            // nextIndex to 0.
            playing = false;
        }
    }

    @Override
    public void getLastLocation(@NonNull LocationEngineCallback<LocationEngineResult> callback) {
        if (lastLocation == null) {
            callback.onFailure(new IllegalStateException("CSV replay has no location"));
            return;
        }
        callback.onSuccess(LocationEngineResult.create(lastLocation));
    }

    @Override
    public void requestLocationUpdates(@NonNull LocationEngineRequest request,
                                       @NonNull LocationEngineCallback<LocationEngineResult> callback,
                                       @Nullable Looper looper) {
        callbacks.add(callback);
        // Only a call made while playback is off starts it. While playing, the callback is only
        // added, and an existing pause stays in effect.
        if (!playing) {
            if (nextIndex >= records.size()) {
                nextIndex = 0;
            }
            playing = true;
            paused = false;
            // Removing any pending run() first keeps the posted runs from forming two chains.
            handler.removeCallbacks(this);
            handler.post(this);
        }
    }

    @Override
    public void requestLocationUpdates(@NonNull LocationEngineRequest request, PendingIntent pendingIntent) {
        Timber.w("CSV replay does not support PendingIntent location updates");
    }

    @Override
    public void removeLocationUpdates(@NonNull LocationEngineCallback<LocationEngineResult> callback) {
        callbacks.remove(callback);
        if (callbacks.isEmpty()) {
            // stop() keeps nextIndex, so a restart resumes from the same row unless the pass had
            // reached the end.
            stop();
        }
    }

    @Override
    public void removeLocationUpdates(PendingIntent pendingIntent) {
        Timber.w("CSV replay does not support PendingIntent location updates");
    }

    /**
     * The return value is the new paused state. Example: after stop() at row 5 of 10, the first
     * call sets playing to true and paused to true without posting. A second call posts run() and
     * returns false. After the final row, nextIndex equals the size, so playing stays false and
     * nothing is posted.
     */
    public boolean togglePaused() {
        if (!playing && nextIndex < records.size()) {
            playing = true;
        }
        paused = !paused;
        handler.removeCallbacks(this);
        if (!paused && playing) {
            handler.post(this);
        }
        return paused;
    }

    public void stop() {
        playing = false;
        paused = false;
        handler.removeCallbacks(this);
    }

    public int getCurrentIndex() {
        return nextIndex;
    }

    public int getRecordCount() {
        return records.size();
    }

    public double getSpeedMultiplier() {
        return speedMultiplier;
    }

    @Override
    public double forward() {
        // The speed moves in steps of 0.5, clamped to the speed range: 9.8 becomes 10.0.
        speedMultiplier = clampSpeed(speedMultiplier + 0.5);
        return speedMultiplier;
    }

    @Override
    public double down() {
        speedMultiplier = clampSpeed(speedMultiplier - 0.5);
        return speedMultiplier;
    }

    public boolean isSimulateLocation() {
        return true;
    }

    /**
     * Example: a 2000 ms gap at 2.0x gives 1000 ms. A 100 ms gap at 4.0x gives 25 ms, raised to 50
     * ms. A 20000 ms gap at 1.0x is cut to 5000 ms.
     */
    private long delayBetween(int fromIndex, int toIndex) {
        long delta = records.get(toIndex).getTimestampMillis() - records.get(fromIndex).getTimestampMillis();
        if (delta <= 0) {
            delta = DEFAULT_DELAY_MILLIS;
        }
        long adjusted = Math.round(delta / speedMultiplier);
        return Math.max(MIN_DELAY_MILLIS, Math.min(MAX_DELAY_MILLIS, adjusted));
    }

    private static double clampSpeed(double speed) {
        // A NaN or infinite speed falls back to 1.0, so the division in delayBetween always uses a
        // finite value.
        if (!Double.isFinite(speed)) {
            return 1.0;
        }
        return Math.max(MIN_SPEED, Math.min(MAX_SPEED, speed));
    }

    private static Location createLocation(CsvLocationData.Record record) {
        Location location = new Location(PROVIDER);
        location.setLatitude(record.getLatitude());
        location.setLongitude(record.getLongitude());
        location.setAltitude(record.getAltitude());
        location.setAccuracy((float) record.getHorizontalAccuracy());
        location.setSpeed((float) record.getSpeed());
        location.setBearing((float) record.getCourse());
        // The fix is stamped with the current clocks. The CSV timestamp only sets the delay
        // between rows.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
