/*
 * Collects telemetry state for one navigation session: time spent in each orientation and in
 * foreground or background, data about the route abandoned on a reroute, and a bounded buffer of
 * raw GPS points. Callers create one per session with its identifier, location engine name and
 * simulation flag. They then update it through the save, set and increase methods as events
 * happen. All fields stay public for whoever reads the session.
 */
package ai.garvevel.navigation.core.instrumentation;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.core.instrumentation.v2.LocationPoint;
import ai.garvevel.navigation.core.utils.RingBuffer;

import android.location.Location;

public class InstrumentationRouteSession {
    public String sessionIdentifier;
    public int portraitTime;
    public int landscapeTime;
    public int foregroundTime;
    public int backgroundTime;
    public String appMetadata;
    public String screenshot;
    public int rerouteCount;
    public double secondsSinceLastReroute;
    public double oldRouteDistanceRemaining;
    public double oldRouteDurationRemaining;
    /**
     * Kept non-null: it starts empty and saveOldRouteCompressedGeometry turns a null argument into
     * an empty string.
     */
    public String oldRouteCompressedGeometry = "";
    public String rerouteReason;
    public String rerouteStartTime;
    public String locationManagerDesiredAccuracy;
    /**
     * The constructor assigns a buffer of capacity 80, so addRawGPSLocation and clearRawGPS use it
     * without a null check.
     */
    public RingBuffer<LocationPoint> rawGPS = null;
    public DirectionsRoute originalRoute;
    public boolean simulation;
    public String locationEngine;

    public InstrumentationRouteSession(String sessionIdentifier, String locationEngine, boolean isSimulation) {
        rerouteCount = 0;
        secondsSinceLastReroute = 0;
        portraitTime = 0;
        landscapeTime = 0;
        foregroundTime = 0;
        backgroundTime = 0;
        rawGPS = new RingBuffer<>(80);
        oldRouteDistanceRemaining = 0;
        oldRouteDurationRemaining = 0;
        oldRouteCompressedGeometry = "";
        // Stays null until saveRerouteStartTime is called.
        rerouteStartTime = null;
        this.sessionIdentifier = sessionIdentifier;
        this.locationEngine = locationEngine;
        this.simulation = isSimulation;
    }

    public final void setOriginalRoute(DirectionsRoute originalRoute) {
        this.originalRoute = originalRoute;
    }

    /**
     * Counts reroutes from zero for this session; nothing here resets it.
     */
    public final void increaseRerouteCount() {
        this.rerouteCount += 1;
    }

    public final void setSecondsSinceLastReroute(double secondsSinceLastReroute) {
        this.secondsSinceLastReroute = secondsSinceLastReroute;
    }

    /**
     * Each call overwrites the previous pair, so only the route most recently replaced is kept.
     */
    public final void saveOldRouteRemaining(double currentRouteDistanceRemaining,
                                            double currentRouteDurationRemaining) {
        this.oldRouteDistanceRemaining = currentRouteDistanceRemaining;
        this.oldRouteDurationRemaining = currentRouteDurationRemaining;
    }


    public final void saveReroutereason(String reason) {
        this.rerouteReason = reason;
    }

    public final void saveOldRouteCompressedGeometry(String compressedGeometry) {
        if (compressedGeometry == null) {
            compressedGeometry = "";
        }
        this.oldRouteCompressedGeometry = compressedGeometry;
    }

    public final void saveRerouteStartTime(String startTime) {
        this.rerouteStartTime = startTime;
    }


    /**
     * Kept as a decimal string, so an accuracy level of 3 is stored as "3".
     */
    public final void setLocationManagerDesiredAccuracy(int accuracyLevel) {
        locationManagerDesiredAccuracy = String.valueOf(accuracyLevel);
    }

    /**
     * The four time counters add whole seconds to a running total; the caller decides how long
     * each interval was.
     */
    public final void increasePortraitTime(int seconds) {

        this.portraitTime += seconds;
    }

    public final void increaseLandscapeTime(int seconds) {
        this.landscapeTime += seconds;
    }

    public final void increaseForegroundTime(int seconds) {

        this.foregroundTime += seconds;
    }

    public final void increaseBackgroundTime(int seconds) {

        this.backgroundTime += seconds;
    }

    /**
     * Null locations are ignored; others are converted to LocationPoint before being added, so the
     * buffer never holds Location objects.
     */
    public final void addRawGPSLocation(Location location) {
        if (location != null) {
            LocationPoint locationPoint = new LocationPoint(location);
            this.rawGPS.add(locationPoint);
        }
    }

    public final void clearRawGPS() {
        this.rawGPS.clear();
    }

    public final void setScreenshot(String screenshot) {
        this.screenshot = screenshot;
    }

    public final void setAppMetadata(String appMetadata) {
        this.appMetadata = appMetadata;
    }
}
