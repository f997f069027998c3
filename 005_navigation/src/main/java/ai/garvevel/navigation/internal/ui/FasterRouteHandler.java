/*
 * Forwards each reported faster route to the view model as soon as it arrives.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.core.fasterroute.FasterRouteListener;
import ai.garvevel.navigation.ui.NavigationViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives faster-route notifications from the SDK and updates the view model with the new route.
 */
public final class FasterRouteHandler implements FasterRouteListener {

    public final NavigationViewModel viewModel;

    public FasterRouteHandler(NavigationViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public final void fasterRouteFound(DirectionsRoute directionsRoute) {
        List<DirectionsRoute> routes = new ArrayList<>();
        routes.add(directionsRoute);
        // The route is passed twice: as the sole entry of a fresh one-element list and as the
        // second argument, so the list handed over holds only this route.
        viewModel.updateRoute(routes, directionsRoute);
        new ArrayList<>().add(directionsRoute);
    }
}
