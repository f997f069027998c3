package ai.garvevel.navigation.ui.route;

import ai.garvevel.kits.directions.models.DirectionsRoute;

/**
 * Told when the user taps an alternative route line, which then becomes the primary route.
 */
public interface OnRouteSelectionChangeListener {

    void onNewPrimaryRouteSelected(DirectionsRoute directionsRoute);
}
