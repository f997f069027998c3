/*
 * Describes one route inside a reroute event: its encoded geometry and type, length and duration,
 * what was left of it, the request that produced it (id and JSON) and the mode, origin, destination
 * and waypoints it was asked for. Built with builder(); unset values stay null.
 */
package ai.garvevel.navigation.core.instrumentation.v2;

import java.util.List;

public final class RouteInfo {
    public final String geometry;
    public final String geometryType;
    public final double distanceMeters;
    public final double durationSeconds;
    public final RemainingInfo remaining;
    public final String requestId;
    public final String requestInfo;
    public final String mode;
    public final SimpleLocation origin;
    public final SimpleLocation destination;
    public final List<SimpleLocation> waypoints;

    private RouteInfo(Builder builder) {
        geometry = builder.geometry;
        geometryType = builder.geometryType;
        // The double values are primitives, so any left unset default to 0.0, not null.
        distanceMeters = builder.distanceMeters;
        durationSeconds = builder.durationSeconds;
        remaining = builder.remaining;
        requestId = builder.requestId;
        requestInfo = builder.requestInfo;
        mode = builder.mode;
        origin = builder.origin;
        destination = builder.destination;
        // The builder's list is stored as the same reference, not copied. Later changes to that
        // list show through in this RouteInfo and in any other RouteInfo built from the same
        // builder.
        waypoints = builder.waypoints;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each setter overwrites one value and returns this builder. Because the builder is not reset,
     * build can be called several times, and each call captures the values set so far.
     */
    public static final class Builder {
        private String geometry;
        private String geometryType;
        private double distanceMeters;
        private double durationSeconds;
        private RemainingInfo remaining;
        private String requestId;
        private String requestInfo;
        private String mode;
        private SimpleLocation origin;
        private SimpleLocation destination;
        private List<SimpleLocation> waypoints;

        public Builder geometry(String geometry) {
            this.geometry = geometry;
            return this;
        }

        public Builder geometryType(String geometryType) {
            this.geometryType = geometryType;
            return this;
        }

        public Builder distanceMeters(double distanceMeters) {
            this.distanceMeters = distanceMeters;
            return this;
        }

        public Builder durationSeconds(double durationSeconds) {
            this.durationSeconds = durationSeconds;
            return this;
        }

        /**
         * This value holds what was left of this particular route when the event was made. It is
         * separate from the route's total distanceMeters and durationSeconds.
         */
        public Builder remaining(RemainingInfo remaining) {
            this.remaining = remaining;
            return this;
        }

        public Builder requestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        /**
         * This is the request as JSON text, stored next to its id in requestId.
         */
        public Builder requestInfo(String requestInfo) {
            this.requestInfo = requestInfo;
            return this;
        }

        public Builder mode(String mode) {
            this.mode = mode;
            return this;
        }

        public Builder origin(SimpleLocation origin) {
            this.origin = origin;
            return this;
        }

        public Builder destination(SimpleLocation destination) {
            this.destination = destination;
            return this;
        }

        /**
         * These are the intermediate points of the request. The origin and destination are set
         * separately through their own setters.
         */
        public Builder waypoints(List<SimpleLocation> waypoints) {
            this.waypoints = waypoints;
            return this;
        }

        public RouteInfo build() {
            return new RouteInfo(this);
        }
    }
}
