package ai.garvevel.navigation.internal.ui;

import ai.garvevel.maps.core.MapView;
import ai.garvevel.navigation.ui.route.NavigationMapRoute;

/**
 * Once the map finishes loading a style, requests it and hands it to a
 * {@link RouteStyleLoadedCallback} to rebuild the route sources and layers.
 */
public final class StyleLoadListener implements MapView.OnDidFinishLoadingStyleListener {

    public final NavigationMapRoute mapRoute;

    public StyleLoadListener(NavigationMapRoute mapRoute) {
        this.mapRoute = mapRoute;
    }

    @Override
    public void onDidFinishLoadingStyle() {
        // A new callback is created on each style load, so every style change rebuilds the route
        // layers.
        mapRoute.map.getStyle(new RouteStyleLoadedCallback(this));
    }
}
