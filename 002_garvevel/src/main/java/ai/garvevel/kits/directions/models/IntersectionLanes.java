/*
 * One lane at an intersection: whether it can be taken for the maneuver, whether it is the
 * preferred one, the indication to follow and every indication painted on it.
 */
package ai.garvevel.kits.directions.models;

import java.util.List;

public abstract class IntersectionLanes extends DirectionsJsonObject {

    public abstract Boolean valid();

    public abstract Boolean active();

    /**
     * JSON key "valid_indication".
     */
    public abstract String validIndication();

    public abstract List<String> indications();

    public abstract Builder toBuilder();

    public abstract static class Builder {
        public abstract Builder valid(Boolean valid);

        public abstract Builder active(Boolean active);

        public abstract Builder validIndication(String validIndication);

        public abstract Builder indications(List<String> indications);

        public abstract IntersectionLanes build();
    }
}
