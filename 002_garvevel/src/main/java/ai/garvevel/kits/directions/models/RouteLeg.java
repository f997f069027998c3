/*
 * One leg of a route, between two consecutive stops: its distance and duration (as JSON objects
 * {"value": n}), a summary, the steps and the per-segment annotation. distance() and duration()
 * give the plain numbers. toBuilder gives a RouteLegBuilder.
 */
package ai.garvevel.kits.directions.models;

import ai.garvevel.kits.directions.models.literals.Distance;
import ai.garvevel.kits.directions.models.literals.Duration;

import java.util.List;

public abstract class RouteLeg extends DirectionsJsonObject {

    /**
     * JSON key "distance".
     */
    public abstract Distance rawDistance();

    /**
     * JSON key "duration".
     */
    public abstract Duration rawDuration();

    public abstract String summary();

    public abstract List<LegStep> steps();

    public abstract LegAnnotation annotation();

    /**
     * Meters, from rawDistance().
     */
    public double distance() {
        return rawDistance().value;
    }

    /**
     * Seconds, from rawDuration().
     */
    public double duration() {
        return rawDuration().value;
    }

    public abstract Builder toBuilder();

    public static Builder builder() {
        return new RouteLegBuilder();
    }

    public abstract static class Builder {
        public abstract Builder rawDistance(Distance rawDistance);

        public abstract Builder rawDuration(Duration rawDuration);

        public abstract Builder summary(String summary);

        public abstract Builder steps(List<LegStep> steps);

        public abstract Builder annotation(LegAnnotation annotation);

        public abstract RouteLeg build();
    }
}
