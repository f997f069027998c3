// Stand-in for the map SDK's location request (outside SDK, not available here). The
// LocationManager-backed engine uses the interval and displacement; the fastest interval and
// priority are kept on the builder only, as LocationManager's GPS requests take neither.
package ai.garvevel.maps.location.engine;

public final class LocationEngineRequest {
    private final long interval;
    private final float displacement;

    private LocationEngineRequest(Builder builder) {
        this.interval = builder.interval;
        this.displacement = builder.displacement;
    }

    public long getInterval() {
        return interval;
    }

    float getDisplacement() {
        return displacement;
    }

    public static final class Builder {
        private final long interval;
        private long fastestInterval;
        private float displacement;
        private int priority;

        public Builder(long interval) {
            this.interval = interval;
        }

        public Builder setDisplacement(float displacement) {
            this.displacement = displacement;
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setFastestInterval(long fastestInterval) {
            this.fastestInterval = fastestInterval;
            return this;
        }

        public LocationEngineRequest build() {
            return new LocationEngineRequest(this);
        }
    }
}
