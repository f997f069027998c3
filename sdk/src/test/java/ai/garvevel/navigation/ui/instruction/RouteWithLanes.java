/*
 * Builds a copy of a route with the given lanes attached to the last step of its first leg, which
 * on a two-leg route is the arrival at the waypoint. Each JSON string is parsed with
 * IntersectionLanesTypeAdapter. The step's intersections are then replaced by a single one that
 * sits at the step's maneuver location and holds all the lanes.
 */
package ai.garvevel.navigation.ui.instruction;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.IntersectionLanes;
import ai.garvevel.kits.directions.models.IntersectionLanesTypeAdapter;
import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.RouteLeg;
import ai.garvevel.kits.directions.models.StepIntersection;
import ai.garvevel.kits.directions.models.literals.Coordinate;
import ai.garvevel.kits.geojson.Point;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A fetched route with lanes, given as JSON objects, at the intersection of the first leg's arrival. */
public final class RouteWithLanes {
    private RouteWithLanes() {
    }

    /**
     * Lanes keep their argument order, and no arguments give an empty lane list; parse failures
     * from fromJson propagate to the caller.
     */
    public static DirectionsRoute atTheWaypoint(DirectionsRoute route, String... lanesJson) throws Exception {
        IntersectionLanesTypeAdapter adapter = new IntersectionLanesTypeAdapter(new Gson());
        List<IntersectionLanes> lanes = new ArrayList<>();
        for (String json : lanesJson) {
            lanes.add(adapter.fromJson(json));
        }
        RouteLeg leg = route.legs().get(0);
        List<LegStep> steps = new ArrayList<>(leg.steps());
        // The last step of the first leg, whose maneuver location becomes the intersection's
        // coordinate.
        LegStep arrival = steps.get(steps.size() - 1);
        Point at = arrival.maneuver().location();
        StepIntersection intersection = StepIntersection.builder()
                .rawLocation(Coordinate.builder().latitude(at.latitude()).longitude(at.longitude()).build())
                .lanes(lanes).build();
        // Any intersections the step already had are replaced, not added to.
        steps.set(steps.size() - 1, arrival.toBuilder().intersections(Collections.singletonList(intersection)).build());
        List<RouteLeg> legs = new ArrayList<>(route.legs());
        legs.set(0, leg.toBuilder().steps(steps).build());
        return route.toBuilder().legs(legs).build();
    }
}
