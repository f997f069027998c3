/*
 * Per-segment data along a leg, one entry for each pair of consecutive geometry points: distance
 * in meters, duration in seconds, speed and congestion level.
 */
package ai.garvevel.kits.directions.models;

import java.util.List;

public abstract class LegAnnotation extends DirectionsJsonObject {

    public abstract List<Double> distance();

    public abstract List<Double> duration();

    public abstract List<Double> speed();

    public abstract List<String> congestion();
}
