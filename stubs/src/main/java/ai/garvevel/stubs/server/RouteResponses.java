// Stand-in for the routing server (a server that can't be had here): computes the answers of the
// stand-in RoutingServer from the request's points. Routes are straight great-circle lines between
// the given points (no road network), in the wire format the project's directions adapters read;
// each turn has a lane per direction, and the speed the durations assume is the route's limit.
package ai.garvevel.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Builds DirectionsResponse and snap-to-road JSON; points are double[] {lat, lng}. */
final class RouteResponses {
    static final double EARTH_RADIUS_M = 6371008.8;
    /** 50 km/h. */
    static final double SPEED_M_PER_S = 13.9;
    /** Spacing of the points put into every straight piece, so a simulation has points to follow. */
    static final double DENSIFY_SPACING_M = 50.0;
    /** How far the alternative route's via point lies beside the middle of each leg. */
    static final double ALTERNATIVE_OFFSET_M = 300.0;

    private RouteResponses() {
    }

    /**
     * {"status":"Ok","routes":[...]}: the straight route through all stops, and with alternatives
     * one more that bends through a point 300 m right of the middle of each leg.
     */
    static JsonObject directions(List<double[]> stops, boolean alternatives, int precision) {
        JsonArray routes = new JsonArray();
        routes.add(route(stops, false, precision));
        if (alternatives) {
            routes.add(route(stops, true, precision));
        }
        JsonObject response = new JsonObject();
        response.addProperty("status", "Ok");
        response.add("routes", routes);
        return response;
    }

    private static JsonObject route(List<double[]> stops, boolean viaOffset, int precision) {
        JsonArray legs = new JsonArray();
        List<double[]> routePoints = new ArrayList<>();
        double routeDistance = 0;
        // Bearing of travel on arriving at the current point; NaN before the first piece.
        double incomingBearing = Double.NaN;
        // The previous leg's arrival step.
        JsonObject arrival = null;
        for (int leg = 0; leg + 1 < stops.size(); leg++) {
            double[] from = stops.get(leg);
            double[] to = stops.get(leg + 1);
            List<double[]> vertices = new ArrayList<>();
            vertices.add(from);
            if (viaOffset) {
                double[] middle = interpolate(from, to, 0.5);
                vertices.add(destination(middle, bearing(middle, to) + 90, ALTERNATIVE_OFFSET_M));
            }
            vertices.add(to);

            JsonArray steps = new JsonArray();
            double legDistance = 0;
            for (int piece = 0; piece + 1 < vertices.size(); piece++) {
                double[] a = vertices.get(piece);
                double[] b = vertices.get(piece + 1);
                List<double[]> points = densify(a, b);
                double distance = length(points);
                boolean moves = distance > 0;
                double bearingAfter = moves ? bearing(a, b) : (Double.isNaN(incomingBearing) ? 0 : incomingBearing);
                String type;
                String modifier;
                String instruction;
                double bearingBefore;
                if (Double.isNaN(incomingBearing)) {
                    type = "depart";
                    modifier = "straight";
                    bearingBefore = 0;
                    instruction = "Head " + compass(bearingAfter);
                } else {
                    bearingBefore = incomingBearing;
                    modifier = modifier(bearingAfter - bearingBefore);
                    type = "straight".equals(modifier) ? "continue" : "turn";
                    instruction = turnInstruction(modifier);
                }
                JsonObject step = step(points, distance, a, bearingBefore, bearingAfter, type, modifier, instruction,
                        precision);
                if ("turn".equals(type)) {
                    JsonObject intersection = intersection(a, modifier);
                    step.getAsJsonArray("intersections").add(intersection);
                    if (piece == 0) {
                        // A turn at a stop: the arrival there is the step shown before the turn.
                        arrival.getAsJsonArray("intersections").add(intersection);
                    }
                }
                steps.add(step);
                if (moves) {
                    incomingBearing = finalBearing(a, b);
                } else if (Double.isNaN(incomingBearing)) {
                    incomingBearing = bearingAfter;
                }
                legDistance += distance;
                appendPoints(routePoints, points);
            }
            boolean last = leg + 2 == stops.size();
            String arrivalText = last ? "You have arrived at your destination"
                    : "You have arrived at waypoint " + (leg + 1);
            List<double[]> still = new ArrayList<>();
            still.add(to);
            still.add(to);
            arrival = step(still, 0, to, incomingBearing, 0, "arrive", "straight", arrivalText, precision);
            steps.add(arrival);

            JsonObject legJson = new JsonObject();
            legJson.add("distance", value(legDistance));
            legJson.add("duration", value(legDistance / SPEED_M_PER_S));
            legJson.addProperty("summary", "");
            legJson.add("steps", steps);
            legs.add(legJson);
            routeDistance += legDistance;
        }
        double duration = routeDistance / SPEED_M_PER_S;
        JsonObject route = new JsonObject();
        route.addProperty("distance", routeDistance);
        route.addProperty("duration", duration);
        route.addProperty("weight", duration);
        route.addProperty("weight_name", "duration");
        route.addProperty("geometry", encode(routePoints, precision));
        route.add("legs", legs);
        JsonObject maxSpeed = new JsonObject();
        maxSpeed.addProperty("offset", 0);
        maxSpeed.addProperty("length", routePoints.size());
        maxSpeed.addProperty("value", Math.round(SPEED_M_PER_S * 3.6));
        JsonArray maxSpeeds = new JsonArray();
        maxSpeeds.add(maxSpeed);
        JsonObject roadInfo = new JsonObject();
        roadInfo.add("max_speed", maxSpeeds);
        // The speed the durations assume, in km/h, as the limit over every point of the geometry.
        route.add("road_info", roadInfo);
        return route;
    }

    private static JsonObject step(List<double[]> points, double distance, double[] at, double bearingBefore,
                                   double bearingAfter, String type, String modifier, String instruction,
                                   int precision) {
        JsonObject coordinate = new JsonObject();
        coordinate.addProperty("latitude", at[0]);
        coordinate.addProperty("longitude", at[1]);
        JsonObject maneuver = new JsonObject();
        maneuver.add("coordinate", coordinate);
        maneuver.addProperty("bearing_before", Math.round(bearingBefore) % 360);
        maneuver.addProperty("bearing_after", Math.round(bearingAfter) % 360);
        maneuver.addProperty("instruction", instruction);
        maneuver.addProperty("maneuver_type", type);
        maneuver.addProperty("modifier", modifier);

        JsonObject step = new JsonObject();
        step.add("distance", value(distance));
        step.add("duration", value(distance / SPEED_M_PER_S));
        step.addProperty("geometry", encode(points, precision));
        step.addProperty("name", "");
        step.addProperty("mode", "driving");
        step.add("maneuver", maneuver);
        step.addProperty("driving_side", "right");
        step.addProperty("weight", distance / SPEED_M_PER_S);
        step.add("intersections", new JsonArray());
        return step;
    }

    /**
     * An intersection at a turn, with one lane each for left, straight and right: the lane of the
     * turn's side (left for a U-turn, driving on the right) valid and active.
     */
    private static JsonObject intersection(double[] at, String modifier) {
        String taken = modifier.endsWith("right") ? "right" : "left";
        JsonArray lanes = new JsonArray();
        for (String direction : new String[] {"left", "straight", "right"}) {
            JsonArray indications = new JsonArray();
            indications.add(direction);
            JsonObject lane = new JsonObject();
            lane.addProperty("valid", direction.equals(taken));
            lane.addProperty("active", direction.equals(taken));
            if (direction.equals(taken)) {
                lane.addProperty("valid_indication", direction);
            }
            lane.add("indications", indications);
            lanes.add(lane);
        }
        JsonObject location = new JsonObject();
        location.addProperty("latitude", at[0]);
        location.addProperty("longitude", at[1]);
        JsonObject intersection = new JsonObject();
        intersection.add("location", location);
        intersection.add("lanes", lanes);
        return intersection;
    }

    /** {"value": n}, the shape of the Distance and Duration objects of legs and steps. */
    private static JsonObject value(double number) {
        JsonObject object = new JsonObject();
        object.addProperty("value", number);
        return object;
    }

    /**
     * {"status":"Ok", ...} with every path point moved onto the straight line between its two
     * neighbours (the ends stay), as a GeoJSON LineString when geometry is "geojson", else as
     * snappedPoints with a location each.
     */
    static JsonObject snapped(List<double[]> path, boolean geojson) {
        List<double[]> snapped = new ArrayList<>();
        for (int i = 0; i < path.size(); i++) {
            if (i == 0 || i == path.size() - 1) {
                snapped.add(path.get(i));
            } else {
                snapped.add(project(path.get(i), path.get(i - 1), path.get(i + 1)));
            }
        }
        JsonObject response = new JsonObject();
        response.addProperty("status", "Ok");
        if (geojson) {
            JsonArray coordinates = new JsonArray();
            for (double[] point : snapped) {
                JsonArray lngLat = new JsonArray();
                lngLat.add(point[1]);
                lngLat.add(point[0]);
                coordinates.add(lngLat);
            }
            JsonObject geometry = new JsonObject();
            geometry.addProperty("type", "LineString");
            geometry.add("coordinates", coordinates);
            response.add("geometry", geometry);
        } else {
            JsonArray points = new JsonArray();
            for (int i = 0; i < snapped.size(); i++) {
                JsonObject location = new JsonObject();
                location.addProperty("latitude", snapped.get(i)[0]);
                location.addProperty("longitude", snapped.get(i)[1]);
                JsonObject point = new JsonObject();
                point.add("location", location);
                points.add(point);
            }
            response.add("snappedPoints", points);
        }
        return response;
    }

    /** Nearest point to p on the segment a-b, on a local flat projection around a. */
    private static double[] project(double[] p, double[] a, double[] b) {
        double cosLat = Math.cos(Math.toRadians(a[0]));
        double bx = (b[1] - a[1]) * cosLat;
        double by = b[0] - a[0];
        double px = (p[1] - a[1]) * cosLat;
        double py = p[0] - a[0];
        double lengthSquared = bx * bx + by * by;
        if (lengthSquared == 0) {
            return a;
        }
        double t = Math.max(0, Math.min(1, (px * bx + py * by) / lengthSquared));
        return new double[] {a[0] + t * by, a[1] + t * (b[1] - a[1])};
    }

    // --- geometry on a sphere of radius EARTH_RADIUS_M ---

    static double haversine(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** Initial bearing from a to b, degrees clockwise from north in [0, 360). */
    static double bearing(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Bearing of travel on arriving at b from a. */
    private static double finalBearing(double[] a, double[] b) {
        return (bearing(b, a) + 180) % 360;
    }

    /** Point at fraction f of the great circle from a to b. */
    private static double[] interpolate(double[] a, double[] b, double f) {
        double delta = haversine(a, b) / EARTH_RADIUS_M;
        if (delta < 1e-12) {
            return new double[] {a[0], a[1]};
        }
        double lat1 = Math.toRadians(a[0]);
        double lng1 = Math.toRadians(a[1]);
        double lat2 = Math.toRadians(b[0]);
        double lng2 = Math.toRadians(b[1]);
        double wa = Math.sin((1 - f) * delta) / Math.sin(delta);
        double wb = Math.sin(f * delta) / Math.sin(delta);
        double x = wa * Math.cos(lat1) * Math.cos(lng1) + wb * Math.cos(lat2) * Math.cos(lng2);
        double y = wa * Math.cos(lat1) * Math.sin(lng1) + wb * Math.cos(lat2) * Math.sin(lng2);
        double z = wa * Math.sin(lat1) + wb * Math.sin(lat2);
        return new double[] {Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y))),
                Math.toDegrees(Math.atan2(y, x))};
    }

    /** Point reached from a after distance metres on the given bearing. */
    private static double[] destination(double[] a, double bearingDegrees, double distance) {
        double lat1 = Math.toRadians(a[0]);
        double lng1 = Math.toRadians(a[1]);
        double theta = Math.toRadians(bearingDegrees);
        double delta = distance / EARTH_RADIUS_M;
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(delta)
                + Math.cos(lat1) * Math.sin(delta) * Math.cos(theta));
        double lng2 = lng1 + Math.atan2(Math.sin(theta) * Math.sin(delta) * Math.cos(lat1),
                Math.cos(delta) - Math.sin(lat1) * Math.sin(lat2));
        return new double[] {Math.toDegrees(lat2), (Math.toDegrees(lng2) + 540) % 360 - 180};
    }

    /** a, the points every ~50 m along the great circle, and b. */
    private static List<double[]> densify(double[] a, double[] b) {
        int pieces = Math.max(1, (int) Math.ceil(haversine(a, b) / DENSIFY_SPACING_M));
        List<double[]> points = new ArrayList<>();
        points.add(a);
        for (int i = 1; i < pieces; i++) {
            points.add(interpolate(a, b, (double) i / pieces));
        }
        points.add(b);
        return points;
    }

    private static double length(List<double[]> points) {
        double total = 0;
        for (int i = 1; i < points.size(); i++) {
            total += haversine(points.get(i - 1), points.get(i));
        }
        return total;
    }

    private static void appendPoints(List<double[]> into, List<double[]> points) {
        for (double[] point : points) {
            if (into.isEmpty() || !samePoint(into.get(into.size() - 1), point)) {
                into.add(point);
            }
        }
    }

    private static boolean samePoint(double[] a, double[] b) {
        return a[0] == b[0] && a[1] == b[1];
    }

    // --- maneuvers ---

    /** Modifier for a change of bearing (positive = clockwise = right). */
    static String modifier(double change) {
        double turn = ((change % 360) + 540) % 360 - 180;
        double size = Math.abs(turn);
        String side = turn > 0 ? "right" : "left";
        if (size < 15) {
            return "straight";
        } else if (size < 60) {
            return "slight " + side;
        } else if (size < 120) {
            return side;
        } else if (size < 165) {
            return "sharp " + side;
        }
        return "uturn";
    }

    private static String turnInstruction(String modifier) {
        switch (modifier) {
            case "straight":
                return "Continue straight";
            case "uturn":
                return "Make a U-turn";
            case "left":
            case "right":
                return "Turn " + modifier;
            default:
                return "Make a " + modifier;
        }
    }

    private static String compass(double bearing) {
        String[] names = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
        return names[(int) Math.round(bearing / 45) % 8];
    }

    // --- encoded polyline ---

    /** Encoded polyline of (lat, lng) deltas scaled by 10^precision. */
    static String encode(List<double[]> points, int precision) {
        double factor = Math.pow(10, precision);
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * factor);
            long lng = Math.round(point[1] * factor);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : (value << 1);
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
