/*
 * Builds RouteLeg values, empty or from an existing leg. The public fields hold the state between
 * calls and callers may assign them directly. Every field may stay null.
 */
package ai.garvevel.kits.directions.models;

import ai.garvevel.kits.directions.models.literals.Distance;
import ai.garvevel.kits.directions.models.literals.Duration;

import java.util.List;

/**
 * Unlike LegStepBuilder, build checks no field, so a leg can be built without rawDistance or
 * rawDuration; RouteLeg.distance() and duration() then throw NullPointerException when they read
 * .value.
 */
public final class RouteLegBuilder extends RouteLeg.Builder {
    public Distance rawDistance;
    public Duration rawDuration;
    public String summary;
    public List<LegStep> steps;
    public LegAnnotation annotation;

    public RouteLegBuilder() {
    }

    /**
     * Copies all five accessors of source into the fields; source must not be null.
     */
    public RouteLegBuilder(RouteLeg source) {
        this.rawDistance = source.rawDistance();
        this.rawDuration = source.rawDuration();
        this.summary = source.summary();
        this.steps = source.steps();
        this.annotation = source.annotation();
    }

    @Override
    public RouteLeg.Builder rawDistance(Distance rawDistance) {
        this.rawDistance = rawDistance;
        return this;
    }

    @Override
    public RouteLeg.Builder rawDuration(Duration rawDuration) {
        this.rawDuration = rawDuration;
        return this;
    }

    @Override
    public RouteLeg.Builder summary(String summary) {
        this.summary = summary;
        return this;
    }

    /**
     * Keeps the given list reference; the builder itself makes no copy.
     */
    @Override
    public RouteLeg.Builder steps(List<LegStep> steps) {
        this.steps = steps;
        return this;
    }

    @Override
    public RouteLeg.Builder annotation(LegAnnotation annotation) {
        this.annotation = annotation;
        return this;
    }

    @Override
    public RouteLeg build() {
        // Arguments follow the order RouteLeg declares its accessors: rawDistance, rawDuration,
        // summary, steps, annotation.
        return new AutoValue_RouteLeg(this.rawDistance, this.rawDuration, this.summary, this.steps, this.annotation);
    }
}
