package ai.garvevel.navigation.ui.dissolvable;

import ai.garvevel.kits.geojson.Point;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Receives the travelled path one point per frame from a {@link NavigationPathDispatcher}.
 */
public interface NavigationPathDispatcherListener {

    /**
     * @param point  the next travelled point
     * @param points the points of the same step of the path, or null when points come one by one
     */
    void pathChange(Point point, @Nullable List<Point> points);
}
