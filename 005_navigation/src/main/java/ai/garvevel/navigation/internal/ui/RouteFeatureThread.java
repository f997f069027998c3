/*
 * Turns a list of directions routes into one FeatureCollection per route, off the main thread.
 * Once all are built it posts a RouteFeaturesUpdater to the handler, unless cancelled or the
 * callback is null. Each collection starts with the whole route line, tagged with whether it is
 * the primary route, which is the first in the list. That line is followed by congestion segments
 * or a plain copy of the line. featureCollections keeps route order and routeByLine maps each
 * decoded line back to its route, so the updater can read both from this thread object.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.TrafficSeverity;
import ai.garvevel.kits.geojson.Feature;
import ai.garvevel.kits.geojson.FeatureCollection;
import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Builds FeatureCollections from DirectionsRoute objects on a background thread.
 * Posts the result through the handler via a RouteFeaturesUpdater.
 */
public final class RouteFeatureThread extends Thread {

    public final ArrayList<DirectionsRoute> routes;
    public final RouteIndexHolder callback;
    public final Handler handler;
    public final ArrayList<FeatureCollection> featureCollections = new ArrayList<>();
    public final HashMap<LineString, DirectionsRoute> routeByLine = new HashMap<>();
    /**
     * Checked before each route and before posting; a cancel that arrives mid-route still lets
     * that route's collection finish.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    public RouteFeatureThread(ArrayList<DirectionsRoute> routes,
                              RouteIndexHolder callback,
                              Handler handler) {
        this.routes = routes;
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public void run() {
        for (int idx = 0; idx < routes.size(); idx++) {
            if (cancelled.get()) {
                return;
            }

            final DirectionsRoute route = routes.get(idx);
            final boolean isPrimary = (idx == 0);
            List<Feature> fc = new ArrayList<>();
            // A null route or null geometry still adds an empty collection, so collection
            // positions keep matching route positions.
            if (route == null || route.geometry() == null) {
                featureCollections.add(FeatureCollection.fromFeatures(fc));
                continue;
            }
            // precision tells the decoder how many decimal places the polyline encodes.
            final LineString path = LineString.fromPolyline(route.geometry(), route.precision());
            Feature feature = Feature.fromGeometry(path);
            feature.addBooleanProperty("primary-route", isPrimary);
            fc.add(feature);
            routeByLine.put(path, route);

            List<Feature> jams = new ArrayList<>();
            if (route.congestion() != null) {
                List<Integer> congestion = route.congestion();
                List<Point> point = path.coordinates();
                List<Feature> l = new ArrayList<>();
                // Each congestion value covers the segment between two consecutive points, so
                // there can be at most one fewer value than points. With more values, or none, the
                // whole line is added once instead.
                if ((congestion != null)
                        && (point != null)
                        && (congestion.size() <= (point.size() - 1))
                        && (congestion.size() > 0)) {
                    List<Point> source = new ArrayList<>();
                    source.add(point.get(0));
                    TrafficSeverity property = TrafficSeverity.fromValue(congestion.get(0));
                    // listItem is the next segment's value, clamped to the last one. With values
                    // a, a, b over points p0 to p3, this gives [p0, p1, p2] tagged a and [p2, p3]
                    // tagged b.
                    for (int i = 0; i < congestion.size(); i++) {
                        TrafficSeverity listItem = TrafficSeverity.fromValue(
                                congestion.get(Math.min(i + 1, congestion.size() - 1)));
                        source.add(point.get(i + 1));
                        // A run closes at the last segment or where the next value differs. Its
                        // last point starts the next run, so neighbouring segments join without a
                        // gap.
                        if ((i == congestion.size() - 1)
                                || (!listItem.equals(property))) {
                            Feature lf = Feature.fromGeometry(LineString.fromLngLats(source));
                            lf.addStringProperty("congestion",
                                    property.getDescription());
                            lf.addBooleanProperty("primary-route", isPrimary);
                            l.add(lf);
                            if (i != (congestion.size() - 1)) {
                                source = new ArrayList<>();
                                source.add(point.get(i + 1));
                                property = listItem;
                            }
                        }
                    }
                } else if (point != null) {
                    // This fallback feature carries neither a congestion nor a primary-route
                    // property.
                    l.add(Feature.fromGeometry(LineString.fromLngLats(point)));
                }
                jams.addAll(l);
            } else {
                // Without congestion data, the line is added a second time with no properties.
                jams.add(Feature.fromGeometry(path));
            }
            fc.addAll(jams);
            featureCollections.add(FeatureCollection.fromFeatures(fc));
        }

        // With a null callback nothing is posted, and the results stay only in this thread's
        // fields.
        if (!cancelled.get() && callback != null) {
            handler.post(new RouteFeaturesUpdater(this));
        }
    }

}
