package ai.garvevel.navigation.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the routes from {@link NavigationLauncher} to the navigation activity in memory.
 */
public final class RouteCache {

    private static final RouteCache INSTANCE = new RouteCache();

    private final List<DirectionsRoute> routes = new ArrayList<>();
    private DirectionsRoute primaryRoute;

    private RouteCache() {
    }

    public static RouteCache getInstance() {
        return INSTANCE;
    }

    /**
     * A null list keeps no alternatives; the primary route is kept apart from the list.
     */
    public synchronized void setRoutes(@Nullable List<DirectionsRoute> routes, DirectionsRoute primaryRoute) {
        this.routes.clear();
        if (routes != null) {
            this.routes.addAll(routes);
        }
        this.primaryRoute = primaryRoute;
    }

    /**
     * A new list each call, so callers may add to it.
     */
    public synchronized List<DirectionsRoute> getRoutes() {
        return new ArrayList<>(routes);
    }

    @Nullable
    public synchronized DirectionsRoute getPrimaryRoute() {
        return primaryRoute;
    }

    public synchronized void clear() {
        routes.clear();
        primaryRoute = null;
    }
}
