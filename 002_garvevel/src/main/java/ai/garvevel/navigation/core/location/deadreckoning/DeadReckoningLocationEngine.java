package ai.garvevel.navigation.core.location.deadreckoning;

import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.geojson.utils.PolylineUtils;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.navigation.core.location.reckoning.IDeadReckoningLocationEngine;
import ai.garvevel.navigation.core.location.reckoning.SpeedUtils;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.StepProgress;
import ai.garvevel.navigation.core.utils.MathUtils;
import ai.garvevel.navigation.internal.core.GeometryListener;
import ai.garvevel.navigation.internal.core.TimedSampleHolder;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves each snapped fix ahead along the route by the distance the user covers in one location
 * interval, so the puck shows where the user is now rather than where the fix was taken. The
 * session reads sampleHolder: its timestamp is the look-ahead interval in milliseconds and its
 * buffer the speed samples. With an interval of 0 there is nothing to look ahead and sampleHolder
 * is null, which turns the projection off.
 */
public class DeadReckoningLocationEngine implements GeometryListener, IDeadReckoningLocationEngine {

    /**
     * Provider of the projected locations.
     */
    public static final String PROVIDER = "ai.garvevel.navigation.core.location.replay.GarveVelDeadReckoningLocationConverter";
    /**
     * speedType value: speed measured between consecutive fixes. Any other value uses the speed the
     * fix reports.
     */
    public static final int SPEED_TYPE_BETWEEN_FIXES = 1;
    private static final int SAMPLE_SIZE = 10;
    private static final float MIN_SPEED_MPS = 0.6f;

    public final TimedSampleHolder sampleHolder;
    public final long intervalMs;
    public final int speedType;
    private Location lastLocation;

    public DeadReckoningLocationEngine(long intervalMs, int speedType) {
        this.intervalMs = intervalMs;
        this.speedType = speedType;
        this.sampleHolder = intervalMs > 0 ? new TimedSampleHolder(intervalMs, SAMPLE_SIZE) : null;
    }

    /**
     * The snapped location moved intervalMs ahead at the current speed along the current and
     * upcoming steps, or the snapped location itself when the user is slower than 0.6 m/s or the
     * step has no geometry.
     */
    @Override
    public Location getLocation(NavProgress navProgress, Location snappedLocation) {
        float speed = speedType == SPEED_TYPE_BETWEEN_FIXES
                ? SpeedUtils.getSpeed(lastLocation, snappedLocation)
                : SpeedUtils.getSpeedByDefault(snappedLocation);
        lastLocation = snappedLocation;
        if (intervalMs <= 0 || speed < MIN_SPEED_MPS || navProgress == null || navProgress.currentLegProgress == null) {
            return snappedLocation;
        }
        StepProgress stepProgress = navProgress.currentLegProgress.currentStepProgress;
        int precision = navProgress.currentLegProgress.precision;
        List<Point> points = new ArrayList<>();
        addPoints(points, stepProgress.currentStep, precision);
        addPoints(points, stepProgress.upComingStep, precision);
        if (points.size() < 2) {
            return snappedLocation;
        }
        LineString line = LineString.fromLngLats(points);
        double lineLength = TurfMeasurement.length(line, "meters");
        double along = Math.min(lineLength, stepProgress.distanceTraveled + speed * intervalMs / 1000.0);
        Point projected = TurfMeasurement.along(line, along, "meters");
        Point ahead = TurfMeasurement.along(line, Math.min(lineLength, along + 1.0), "meters");

        Location location = new Location(PROVIDER);
        location.setLatitude(projected.latitude());
        location.setLongitude(projected.longitude());
        location.setSpeed(speed);
        location.setAccuracy(snappedLocation.getAccuracy());
        location.setTime(snappedLocation.getTime() + intervalMs);
        location.setBearing(projected.equals(ahead) ? snappedLocation.getBearing()
                : (float) MathUtils.wrap(TurfMeasurement.bearing(projected, ahead), 0, 360));
        return location;
    }

    private static void addPoints(List<Point> points, LegStep step, int precision) {
        if (step != null && step.geometry() != null) {
            points.addAll(PolylineUtils.decode(step.geometry(), precision));
        }
    }
}
