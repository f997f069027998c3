/*
 * One road-information segment: offset is the first route geometry point it covers, length the
 * number of points, value a speed limit in km/h.
 */
package ai.garvevel.kits.directions.models;

public abstract class RoadInfoMaxSpeed extends DirectionsJsonObject {

    public abstract Double offset();

    public abstract Double length();

    public abstract Double value();

    public abstract Builder toBuilder();

    public static Builder builder() {
        return new $AutoValue_RoadInfoMaxSpeed.Builder();
    }

    public abstract static class Builder {
        public abstract Builder offset(Double offset);

        public abstract Builder length(Double length);

        public abstract Builder value(Double value);

        public abstract RoadInfoMaxSpeed build();
    }
}
