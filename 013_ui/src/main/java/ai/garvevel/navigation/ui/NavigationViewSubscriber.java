/*
 * Connects a navigation view model's LiveData streams to the presenter, with one observer per
 * stream forwarding routes, the primary route, destination, locations, progress, calibration index
 * and leg arrivals to the matching presenter call. subscribe must run first, since it stores the
 * view model that unsubscribe later detaches from. The observers are held in fields so the same
 * instances registered with a lifecycle owner can be removed again.
 */
package ai.garvevel.navigation.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.maps.geometry.LatLng;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.utils.LogUtil;

import android.location.Location;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import java.util.List;

class NavigationViewSubscriber {

    private NavigationViewModel viewModel;
    private final NavigationPresenter presenter;

    private Observer<NavProgress> navProgressObserver = new Observer<NavProgress>() {
        @Override
        public void onChanged(NavProgress navProgress) {
            presenter.onNavProgress(navProgress);
        }
    };

    private Observer<Location> rawLocationObserver = new Observer<Location>() {
        @Override
        public void onChanged(Location rawLocation) {
            presenter.drawOffRouteDot(new LatLng(rawLocation.getLatitude(),rawLocation.getLongitude()));
        }
    };

    private Observer<Location> navigationLocationObserver = new Observer<Location>() {
        @Override
        public void onChanged(Location location) {
            // Null locations are dropped here, so the presenter never receives one.
            if (location != null) {
                presenter.onLocationUpdate(location);
            }
        }
    };

    private Observer<Point> markerPointObserver = new Observer<Point>() {
        @Override
        public void onChanged(Point point) {
            if (point != null) {
                presenter.addPointMarker(point);
            }
        }
    };



    private Observer<DirectionsRoute> routeObserver = new Observer<DirectionsRoute>() {
        @Override
        public void onChanged(DirectionsRoute route) {
            if (route != null) {
                presenter.startRouteCamera(route);
            }
        }
    };

    private Observer<List<DirectionsRoute>> routesObserver = new Observer<List<DirectionsRoute>>() {
        @Override
        public void onChanged(List<DirectionsRoute> directionsRoutes) {
            LogUtil.w("ROUTE", "draw route");
            presenter.drawRoutes(directionsRoutes);
            // viewModel is the one stored by subscribe before this observer was registered; after
            // each redraw its fork maneuver point is reset to null so a value from the previous
            // routes does not carry over.
            viewModel.firstForkManeuverPoint.setValue(null);
        }
    };

    private Observer<Integer> calibrationIndexObserver = new Observer<Integer>() {
        @Override
        public void onChanged(Integer index) {
            presenter.onCalibrationIndexChanged(index);
        }
    };

    private Observer<NavProgress> legArriveObserver = new Observer<NavProgress>() {
        @Override
        public void onChanged(NavProgress navProgress) {
            presenter.onLegArrived(navProgress);
        }
    };

    NavigationViewSubscriber(NavigationPresenter presenter) {
        this.presenter = presenter;
    }

    void subscribe(LifecycleOwner owner, NavigationViewModel viewModel) {
        // Stored before any observe call, because routesObserver and unsubscribe read this field.
        this.viewModel = viewModel;

        viewModel.routes.observe(owner, routesObserver);
        viewModel.primaryRouteAfterRedraw.observe(owner, routeObserver);
        viewModel.destinationLiveData.observe(owner, markerPointObserver);
        viewModel.navigationLocation.observe(owner, navigationLocationObserver);

        // Raw off-route locations are observed only when tracking is disabled and the summary is
        // hideable, as read from the presenter at this moment.
        if (!presenter.isTrackingEnabled() && presenter.isSummaryHideable()) {
            viewModel.offRouteLocationLiveData.observe(owner, rawLocationObserver);
        }

        viewModel.navProgressMutableLiveData.observe(owner, navProgressObserver);
        viewModel.calibrationWayPointIndexMutableLiveData.observe(owner, calibrationIndexObserver);
        viewModel.legArriveMutableLiveData.observe(owner, legArriveObserver);
    }

    public void unsubscribe() {
        // Nothing to remove if subscribe never ran.
        if (viewModel == null) {
            return;
        }

        viewModel.routes.removeObserver(routesObserver);
        viewModel.primaryRouteAfterRedraw.removeObserver(routeObserver);
        viewModel.destinationLiveData.removeObserver(markerPointObserver);
        viewModel.navigationLocation.removeObserver(navigationLocationObserver);

        // Same condition as in subscribe, evaluated again from the presenter's current flags
        // rather than remembered.
        if (!presenter.isTrackingEnabled() && presenter.isSummaryHideable()) {
            viewModel.offRouteLocationLiveData.removeObserver(rawLocationObserver);
        }

        viewModel.navProgressMutableLiveData.removeObserver(navProgressObserver);
        viewModel.calibrationWayPointIndexMutableLiveData.removeObserver(calibrationIndexObserver);
        viewModel.legArriveMutableLiveData.removeObserver(legArriveObserver);
    }
}
