/*
 * Builds LegAnnotation values from its public fields, which callers assign directly. Every field
 * may stay null.
 */
package ai.garvevel.kits.directions.models;

import java.util.List;

public final class LegAnnotationBuilder {
    public List<Double> distance;
    public List<Double> duration;
    public List<Double> speed;
    public List<String> congestion;

    public LegAnnotationBuilder() {
    }

    public LegAnnotation build() {
        return new AutoValue_LegAnnotation(this.distance, this.duration, this.speed, this.congestion);
    }
}
