/*
 * Road information along a route: speed limits and truck-route segments, each given as a range
 * of route geometry points (offset, length). getSpeedLimitAtIndex looks up the limit at one point.
 */
package ai.garvevel.kits.directions.models;

import java.util.List;

public abstract class RoadInfo extends DirectionsJsonObject {

    /**
     * JSON key "max_speed".
     */
    public abstract List<RoadInfoMaxSpeed> maxSpeed();

    /**
     * JSON key "truck_route".
     */
    public abstract List<RoadInfoTruckRoute> truckRoute();

    public abstract Builder toBuilder();

    public static Builder builder() {
        return new $AutoValue_RoadInfo.Builder();
    }

    /**
     * The speed limit in km/h at a route geometry point: the value of the first max_speed entry
     * whose points offset .. offset + length - 1 include the index, or -1 when none does. With an
     * entry offset 10, length 5, value 50, indexes 10 to 14 give 50 and index 15 gives -1.
     */
    public double getSpeedLimitAtIndex(int routePointIndex) {
        List<RoadInfoMaxSpeed> speeds = maxSpeed();
        if (speeds != null) {
            for (RoadInfoMaxSpeed speed : speeds) {
                if (speed == null || speed.offset() == null || speed.length() == null || speed.value() == null) {
                    continue;
                }
                if (routePointIndex >= speed.offset() && routePointIndex < speed.offset() + speed.length()) {
                    return speed.value();
                }
            }
        }
        return -1;
    }

    public abstract static class Builder {
        public abstract Builder maxSpeed(List<RoadInfoMaxSpeed> maxSpeed);

        public abstract Builder truckRoute(List<RoadInfoTruckRoute> truckRoute);

        public abstract RoadInfo build();
    }
}
