/*
 * Value object that pairs a point and a distance with the leg steps before and after it; all
 * fields are final.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.geojson.Point;

public final class RouteSnapResult {
    public final Point snapPoint;
    public final double snapDistance;
    public final LegStep previousStep;
    public final LegStep nextStep;

    public RouteSnapResult(Point point, double distance, LegStep previous, LegStep next) {
        this.snapPoint = point;
        this.snapDistance = distance;
        this.previousStep = previous;
        this.nextStep = next;
    }
}
