/*
 * Lists the calls that the observers and controllers of the navigation screen make on the view.
 * They cover the summary sheet's state and hideability, the recenter button and way name chip, the
 * camera, drawing routes, markers, off-route dots and the dissolved line, progress, leg arrival,
 * tunnel, waypoint calibration, rerouting and route connection status. Nothing here is tied to a
 * thread or lifecycle.
 */
package ai.garvevel.navigation.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.geometry.LatLng;
import ai.garvevel.navigation.core.navigator.NavProgress;

import android.location.Location;

import java.util.List;

/**
 * What the observers and controllers of the navigation screen ask of {@link NavigationView}.
 */
public interface NavigationViewController {

    void setSummaryBehaviorState(int state);

    void setSummaryBehaviorHideable(boolean isHideable);

    boolean isSummaryBottomSheetHidden();

    void updateWaynameVisibility(boolean isVisible);

    void hideRecenterBtn();

    void showRecenterBtn();

    boolean isRecenterButtonVisible();

    void resetCameraPosition();

    void resumeCamera(Location location);

    void updateNavigationMap(Location location);

    void updateCameraRouteOverview();

    void startCamera(DirectionsRoute directionsRoute);

    void drawRoutes(List<DirectionsRoute> routes);

    void addMarker(Point point);

    void updateNavProgress(NavProgress navProgress);

    void updateDissolvedRouteState(NavProgress navProgress);

    void clearDissolvedRouteLine();

    void drawOffRouteDot(LatLng latLng);

    void onPrimaryRouteChanged(DirectionsRoute route, boolean simulate);

    void onRemoveLegClicked(int legIndex);

    void onLegArrive(NavProgress navProgress);

    void onUserInTunnel(boolean inTunnel);

    void updateCalibrationWayPointIndex(int index);

    void setMapRerouting(boolean isRerouting);

    void updateRouteConnectionStatus(RouteConnectionStatus status);
}
