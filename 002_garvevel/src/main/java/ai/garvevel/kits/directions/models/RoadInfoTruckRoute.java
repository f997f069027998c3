/*
 * One road-information segment: offset is the first route geometry point it covers, length the
 * number of points, value the truck-route codes that apply.
 */
package ai.garvevel.kits.directions.models;

import java.util.List;

public abstract class RoadInfoTruckRoute extends DirectionsJsonObject {

    public abstract Double offset();

    public abstract Double length();

    public abstract List<String> value();

    public abstract Builder toBuilder();

    public static Builder builder() {
        return new $AutoValue_RoadInfoTruckRoute.Builder();
    }

    public abstract static class Builder {
        public abstract Builder offset(Double offset);

        public abstract Builder length(Double length);

        public abstract Builder value(List<String> value);

        public abstract RoadInfoTruckRoute build();
    }
}
