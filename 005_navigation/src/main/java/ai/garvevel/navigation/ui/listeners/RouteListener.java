package ai.garvevel.navigation.ui.listeners;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.navigation.core.navigator.NavProgress;

import android.location.Location;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Route events of the navigation view: rerouting, arrival, tunnels and the arrive dialog.
 */
public interface RouteListener {

    /**
     * Returning false refuses a reroute from this location.
     */
    boolean allowRerouteFrom(Location offRouteLocation);

    void onOffRoute(Point offRoutePoint);

    void onRerouteAlong(DirectionsRoute route);

    void onFailedReroute(String errorMessage);

    void onArrival(NavProgress navProgress, int legIndex);

    void onUserInTunnel(boolean inTunnel);

    /**
     * Returning false shows no arrive dialog for this leg.
     */
    boolean shouldShowArriveDialog(NavProgress navProgress, int legIndex);

    /**
     * A dialog shown instead of the default arrive dialog, or null for the default one.
     */
    BottomSheetDialog customArriveDialog(NavProgress navProgress, int legIndex);
}
