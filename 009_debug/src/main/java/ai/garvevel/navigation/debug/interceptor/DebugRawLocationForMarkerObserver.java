/*
 * Collects every received location as a longitude/latitude point and redraws the whole path as a
 * dashed line on the navigation view after each update.
 */
package ai.garvevel.navigation.debug.interceptor;

import ai.garvevel.kits.geojson.Point;
import ai.garvevel.navigation.ui.NavigationView;

import android.location.Location;

import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.List;

public class DebugRawLocationForMarkerObserver implements Observer<Location> {

    private final NavigationView navigationView;
    /**
     * Never cleared, so the line covers every location since this observer was created.
     */
    private final List<Point> points = new ArrayList<>();

    public DebugRawLocationForMarkerObserver(NavigationView navigationView) {
        this.navigationView = navigationView;
    }

    @Override
    public void onChanged(Location location) {
        points.add(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
        navigationView.drawDashLine(points);
    }
}
