/*
 * Reports one reroute, successful or failed: when and why it happened (OccurrenceInfo), the route
 * left behind, the new route (absent on failure), the error text (absent on success) and the raw
 * GPS fixes that led to it. Built with builder(), which lets the caller stage the event and add the
 * GPS fixes when it is sent.
 */
package ai.garvevel.navigation.core.instrumentation.v2;

import java.util.HashMap;
import java.util.List;

public final class RerouteEvent extends SessionEvent {
    public final OccurrenceInfo occurrence;
    public final String error;
    public final RouteInfo oldRoute;
    public final RouteInfo newRoute;
    public final List<LocationPoint> rawGPS;

    private RerouteEvent(Builder builder) {
        super(builder.sessionId, builder.simulation, builder.profile, builder.tripStartAt, builder.applicationState);
        occurrence = builder.occurrence;
        error = builder.error;
        oldRoute = builder.oldRoute;
        newRoute = builder.newRoute;
        rawGPS = builder.rawGPS;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = super.toHashMap();
        putJson(map, "occurrence", occurrence);
        put(map, "error", error);
        putJson(map, "oldRoute", oldRoute);
        putJson(map, "newRoute", newRoute);
        putJson(map, "rawGPS", rawGPS);
        return map;
    }

    /**
     * When the reroute started and when it succeeded, both as formatted timestamps.
     */
    public static final class TimeInfo {
        public final String startedAt;
        public final String succeededAt;

        private TimeInfo(String startedAt, String succeededAt) {
            this.startedAt = startedAt;
            this.succeededAt = succeededAt;
        }

        public static TimeInfo withStartAndSuccess(String startedAt, String succeededAt) {
            return new TimeInfo(startedAt, succeededAt);
        }
    }

    /**
     * The circumstances of the reroute: its times, the reason given by off-route detection, where
     * the user was, how many reroutes the session has had and the seconds since the previous one.
     */
    public static final class OccurrenceInfo {
        public final TimeInfo time;
        public final String reason;
        public final SimpleLocation location;
        public final int count;
        public final double secondsSinceLastReroute;

        public OccurrenceInfo(TimeInfo time, String reason, SimpleLocation location, int count, double secondsSinceLastReroute) {
            this.time = time;
            this.reason = reason;
            this.location = location;
            this.count = count;
            this.secondsSinceLastReroute = secondsSinceLastReroute;
        }
    }

    public static final class Builder {
        private String sessionId;
        private boolean simulation;
        private String profile;
        private String tripStartAt;
        private String applicationState;
        private OccurrenceInfo occurrence;
        private String error;
        private RouteInfo oldRoute;
        private RouteInfo newRoute;
        private List<LocationPoint> rawGPS;

        public Builder sessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder simulation(boolean simulation) {
            this.simulation = simulation;
            return this;
        }

        public Builder profile(String profile) {
            this.profile = profile;
            return this;
        }

        public Builder tripStartAt(String tripStartAt) {
            this.tripStartAt = tripStartAt;
            return this;
        }

        public Builder applicationState(String applicationState) {
            this.applicationState = applicationState;
            return this;
        }

        public Builder occurrence(OccurrenceInfo occurrence) {
            this.occurrence = occurrence;
            return this;
        }

        public Builder error(String error) {
            this.error = error;
            return this;
        }

        public Builder oldRoute(RouteInfo oldRoute) {
            this.oldRoute = oldRoute;
            return this;
        }

        public Builder newRoute(RouteInfo newRoute) {
            this.newRoute = newRoute;
            return this;
        }

        public Builder rawGPS(List<LocationPoint> rawGPS) {
            this.rawGPS = rawGPS;
            return this;
        }

        public RerouteEvent build() {
            return new RerouteEvent(this);
        }
    }
}
