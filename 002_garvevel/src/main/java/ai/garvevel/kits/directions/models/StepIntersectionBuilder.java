/*
 * Builds StepIntersection values. The public fields hold the state between calls; the adapter
 * assigns most of them directly. Every field may stay null.
 */
package ai.garvevel.kits.directions.models;

import ai.garvevel.kits.directions.models.literals.Coordinate;

import java.util.List;

/**
 * Its public fields mirror the seven StepIntersection properties one for one, and build reads them
 * exactly as they stand at that moment.
 */
public final class StepIntersectionBuilder extends StepIntersection.Builder {
    public Coordinate rawLocation;
    public List<Integer> bearings;
    public List<String> classes;
    public List<Boolean> entry;
    public Integer in;
    public Integer out;
    public List<IntersectionLanes> lanes;

    public StepIntersectionBuilder() {
    }

    /**
     * Copies the seven values returned by source's getters into the fields. No list is copied in
     * this constructor, so the builder holds whatever list objects those getters returned.
     */
    public StepIntersectionBuilder(StepIntersection source) {
        this.rawLocation = source.rawLocation();
        this.bearings = source.bearings();
        this.classes = source.classes();
        this.entry = source.entry();
        this.in = source.in();
        this.out = source.out();
        this.lanes = source.lanes();
    }

    /**
     * Each setter stores its argument as given, null included, and returns this builder so calls
     * can be chained, e.g. builder().bearings(b).in(0).build().
     */
    @Override
    public StepIntersection.Builder rawLocation(Coordinate rawLocation) {
        this.rawLocation = rawLocation;
        return this;
    }

    @Override
    public StepIntersection.Builder bearings(List<Integer> bearings) {
        this.bearings = bearings;
        return this;
    }

    @Override
    public StepIntersection.Builder classes(List<String> classes) {
        this.classes = classes;
        return this;
    }

    @Override
    public StepIntersection.Builder entry(List<Boolean> entry) {
        this.entry = entry;
        return this;
    }

    @Override
    public StepIntersection.Builder in(Integer in) {
        this.in = in;
        return this;
    }

    @Override
    public StepIntersection.Builder out(Integer out) {
        this.out = out;
        return this;
    }

    @Override
    public StepIntersection.Builder lanes(List<IntersectionLanes> lanes) {
        this.lanes = lanes;
        return this;
    }

    @Override
    public StepIntersection build() {
        // Passes the fields by position in the order rawLocation, bearings, classes, entry, in,
        // out, lanes, which must match the constructor's parameter order. Each call makes a new
        // value, so setting a field afterwards does not change values already built.
        return new AutoValue_StepIntersection(this.rawLocation, this.bearings, this.classes, this.entry, this.in, this.out, this.lanes);
    }
}
