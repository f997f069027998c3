/*
 * An intersection passed during a step: where it is, the bearings of its roads, which of them may
 * be entered, the ways in and out, road classes and lanes. location() gives the coordinate as a
 * Point. builder gives a StepIntersectionBuilder.
 */
package ai.garvevel.kits.directions.models;

import ai.garvevel.kits.directions.models.literals.Coordinate;
import ai.garvevel.kits.geojson.Point;

import java.util.List;

public abstract class StepIntersection extends DirectionsJsonObject {

    /**
     * JSON key "location".
     */
    public abstract Coordinate rawLocation();

    public abstract List<Integer> bearings();

    public abstract List<String> classes();

    public abstract List<Boolean> entry();

    /**
     * Index into bearings of the way in; JSON key "intersection_in".
     */
    public abstract Integer in();

    /**
     * Index into bearings of the way out; JSON key "intersection_out".
     */
    public abstract Integer out();

    public abstract List<IntersectionLanes> lanes();

    public Point location() {
        return Point.fromLngLat(rawLocation().longitude(), rawLocation().latitude());
    }

    public static Builder builder() {
        return new StepIntersectionBuilder();
    }

    public abstract static class Builder {
        public abstract Builder rawLocation(Coordinate rawLocation);

        public abstract Builder bearings(List<Integer> bearings);

        public abstract Builder classes(List<String> classes);

        public abstract Builder entry(List<Boolean> entry);

        public abstract Builder in(Integer in);

        public abstract Builder out(Integer out);

        public abstract Builder lanes(List<IntersectionLanes> lanes);

        public abstract StepIntersection build();
    }
}
