package ai.garvevel.navigation.core.location.replay;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.RouteLeg;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.geojson.utils.PolylineUtils;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.kits.turf.TurfMisc;
import ai.garvevel.maps.location.engine.LocationEngine;
import ai.garvevel.maps.location.engine.LocationEngineCallback;
import ai.garvevel.maps.location.engine.LocationEngineRequest;
import ai.garvevel.maps.location.engine.LocationEngineResult;
import ai.garvevel.navigation.core.location.ISimulateLocation;
import ai.garvevel.navigation.internal.core.LocationReplayer;
import ai.garvevel.navigation.internal.core.ReplayLocationForwarder;
import ai.garvevel.navigation.internal.core.ReplayRouteGenerator;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A location engine that drives along the assigned route: ReplayRouteGenerator turns the route,
 * one step at a time, into fixes one second apart at the replay speed, and LocationReplayer hands
 * them to the registered callback at that pace on the thread that asked for updates. Steps are
 * generated as the replay goes, keeping a few fixes queued. The replay can be paused and resumed,
 * sped up or slowed down, and moved onto a new route from where it has got to.
 */
public class ReplayRouteLocationEngine implements LocationEngine, ISimulateLocation {

    /**
     * Replay speed in km/h until updateSpeedAndConverter changes it.
     */
    private static final int DEFAULT_SPEED_KPH = 45;
    private static final int TIME_STEP_SECONDS = 1;
    /**
     * The next step is generated once no more than this many fixes are queued.
     */
    private static final int LOW_QUEUE_SIZE = 5;

    /**
     * The fix replayed last, and the fixes generated but not replayed yet, first one next.
     */
    public Location lastLocation;
    public final List<Location> pendingLocations = new CopyOnWriteArrayList<>();

    private DirectionsRoute route;
    private int speedKph = DEFAULT_SPEED_KPH;
    private ReplayRouteGenerator generator;
    private LocationReplayer replayer;
    private LocationEngineCallback<LocationEngineResult> callback;
    private boolean simulationPaused;
    /**
     * Where the next replay starts: leg, step and the first point of that step to use.
     */
    private int startLeg;
    private int startStep;
    private Point startPoint;

    private final ReplayLocationListener queueFiller = new ReplayLocationListener() {
        @Override
        public void onLocationReplay(Location location) {
            if (replayer != null && replayer.pending.size() <= LOW_QUEUE_SIZE) {
                ArrayList<Location> next = nextBatch();
                replayer.pending.addAll(next);
                pendingLocations.addAll(next);
            }
        }
    };

    /**
     * A replay needs nothing from the context; fixes are delivered on the thread that requests
     * updates.
     */
    public ReplayRouteLocationEngine(Context context) {
    }

    /**
     * Replays route from its start; a replay in progress restarts on it.
     */
    public void assign(DirectionsRoute route) {
        this.route = route;
        startLeg = 0;
        startStep = 0;
        startPoint = null;
        restartIfRunning();
    }

    /**
     * Starts the replay at the point of the route nearest to point.
     */
    public void assignLastLocation(Point point) {
        if (route == null || route.legs() == null || point == null) {
            return;
        }
        double best = Double.MAX_VALUE;
        List<RouteLeg> legs = route.legs();
        for (int leg = 0; leg < legs.size(); leg++) {
            List<LegStep> steps = legs.get(leg).steps();
            for (int step = 0; steps != null && step < steps.size(); step++) {
                List<Point> points = decode(steps.get(step));
                if (points.size() < 2) {
                    continue;
                }
                Point nearest = (Point) TurfMisc.nearestPointOnLine(point, points).geometry();
                double distance = TurfMeasurement.distance(point, nearest, "meters");
                if (distance < best) {
                    best = distance;
                    startLeg = leg;
                    startStep = step;
                    startPoint = nearest;
                }
            }
        }
        restartIfRunning();
    }

    /**
     * Moves the replay onto route, going on from the last replayed fix.
     */
    public void assignRouteFromTheMiddle(DirectionsRoute route) {
        Location from = lastLocation;
        assign(route);
        if (from != null) {
            assignLastLocation(Point.fromLngLat(from.getLongitude(), from.getLatitude()));
        }
    }

    /**
     * Changes the replay speed, in km/h, from the next fix on.
     */
    public void updateSpeedAndConverter(int speedKph) {
        this.speedKph = speedKph;
        if (replayer == null) {
            return;
        }
        int leg = generator.legIndex;
        int step = generator.stepIndex;
        generator = newGenerator(leg, step);
        replayer.pending.clear();
        pendingLocations.clear();
        if (lastLocation != null) {
            generator.nextTimeMillis = lastLocation.getTime() + TIME_STEP_SECONDS * 1000L;
        }
        ArrayList<Location> next = nextBatch();
        replayer.pending.addAll(next);
        pendingLocations.addAll(next);
    }

    @Override
    public void getLastLocation(LocationEngineCallback<LocationEngineResult> callback) {
        callback.onSuccess(LocationEngineResult.create(lastLocation));
    }

    /**
     * Starts replaying to callback; the request and looper are not used, as fixes come one second
     * apart on the calling thread.
     */
    @Override
    public void requestLocationUpdates(LocationEngineRequest request,
                                       LocationEngineCallback<LocationEngineResult> callback, Looper looper) {
        this.callback = callback;
        stopReplay();
        startReplay();
    }

    @Override
    public void requestLocationUpdates(LocationEngineRequest request, PendingIntent pendingIntent) {
        throw new UnsupportedOperationException("A replayed route is delivered to callbacks only");
    }

    @Override
    public void removeLocationUpdates(LocationEngineCallback<LocationEngineResult> callback) {
        if (callback == this.callback) {
            stopReplay();
            this.callback = null;
        }
    }

    @Override
    public void removeLocationUpdates(PendingIntent pendingIntent) {
    }

    /**
     * Pauses the replay; resumeRouteSimulation goes on from the next fix.
     */
    public void stopSimulation() {
        if (replayer != null) {
            replayer.handler.removeCallbacks(replayer);
        }
        simulationPaused = true;
    }

    public void resumeRouteSimulation() {
        simulationPaused = false;
        if (replayer != null) {
            replayer.handler.removeCallbacks(replayer);
            replayer.handler.post(replayer);
        }
    }

    public boolean isSimulationPaused() {
        return simulationPaused;
    }

    /**
     * Clears the paused flag without resuming.
     */
    public void resetSimulationPausedFlag() {
        simulationPaused = false;
    }

    private void restartIfRunning() {
        if (callback != null) {
            stopReplay();
            startReplay();
        }
    }

    private void startReplay() {
        if (route == null || callback == null) {
            return;
        }
        generator = newGenerator(startLeg, startStep);
        generator.nextTimeMillis = System.currentTimeMillis();
        ArrayList<Location> first = nextBatch();
        dropBeforeStartPoint(first);
        pendingLocations.clear();
        pendingLocations.addAll(first);
        replayer = new LocationReplayer(first);
        replayer.listeners.add(new ReplayLocationForwarder(this, callback));
        replayer.listeners.add(queueFiller);
        if (!simulationPaused) {
            replayer.handler.post(replayer);
        }
    }

    private void stopReplay() {
        if (replayer != null) {
            replayer.handler.removeCallbacks(replayer);
            replayer = null;
        }
        pendingLocations.clear();
    }

    private ReplayRouteGenerator newGenerator(int leg, int step) {
        return new ReplayRouteGenerator(route, speedKph, TIME_STEP_SECONDS, leg, step);
    }

    /**
     * The fixes of the next step that has any, or none once the route is done.
     */
    private ArrayList<Location> nextBatch() {
        ArrayList<Location> batch = generator.nextLocations();
        while (batch.isEmpty() && !generator.finished) {
            int leg = generator.legIndex;
            int step = generator.stepIndex;
            batch = generator.nextLocations();
            if (batch.isEmpty() && leg == generator.legIndex && step == generator.stepIndex) {
                break;
            }
        }
        return batch;
    }

    /**
     * Drops the fixes of the first step that lie before the start point, keeping their timing.
     */
    private void dropBeforeStartPoint(ArrayList<Location> batch) {
        if (startPoint == null || batch.size() < 2) {
            return;
        }
        int nearestIndex = 0;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < batch.size(); i++) {
            Location location = batch.get(i);
            double distance = TurfMeasurement.distance(startPoint,
                    Point.fromLngLat(location.getLongitude(), location.getLatitude()), "meters");
            if (distance < best) {
                best = distance;
                nearestIndex = i;
            }
        }
        long firstTime = batch.get(0).getTime();
        for (int i = 0; i < nearestIndex; i++) {
            batch.remove(0);
        }
        long shift = batch.get(0).getTime() - firstTime;
        for (Location location : batch) {
            location.setTime(location.getTime() - shift);
        }
        generator.nextTimeMillis -= shift;
    }

    private List<Point> decode(LegStep step) {
        if (step == null || step.geometry() == null) {
            return new ArrayList<>();
        }
        return PolylineUtils.decode(step.geometry(), route.precision());
    }
}
