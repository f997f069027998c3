/*
 * Handles each raw location in three steps. It publishes the location to rawLocationLiveData,
 * writes a CSV row when the logger has CSV logging on, and appends it to the view model's
 * travelledRawLocations buffer when that buffer exists and the fix is far enough from the last
 * stored one.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.navigation.core.location.RawLocationListener;
import ai.garvevel.navigation.core.offroute.NbLogger;
import ai.garvevel.navigation.core.routefetcher.TravelledRawLocation;
import ai.garvevel.navigation.ui.NavigationViewModel;

import android.location.Location;

/**
 * Receives raw GPS locations from the SDK, exposes them to observers, and records them when
 * CSV logging or the travelled-raw-locations buffer is active.
 */
public final class RawLocationRecorder implements RawLocationListener {

    public final NavigationViewModel viewModel;

    public RawLocationRecorder(NavigationViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public final void onLocationUpdate(Location location) {
        // LiveData.setValue must be called on the main thread, so this callback has to arrive
        // there.
        viewModel.rawLocationLiveData.setValue(location);

        NbLogger logger = NbLogger.getInstance();
        if (logger.isCSVLogging()) {
            // Missing altitude, accuracy, speed or bearing is logged as 0.0, and the millisecond
            // timestamp is widened to double.
            logger.logRawLocationToCSV(
                    (double) location.getTime(),
                    location.getLatitude(),
                    location.getLongitude(),
                    (location.hasAltitude() ? location.getAltitude() : 0.0),
                    (location.hasAccuracy() ? location.getAccuracy() : 0.0),
                    (location.hasSpeed() ? location.getSpeed() : 0.0),
                    (location.hasBearing() ? location.getBearing() : 0.0)
            );
        }

        // A null buffer skips recording entirely.
        if (viewModel.travelledRawLocations != null) {
            // The first location is always stored, with no distance check.
            if (viewModel.travelledRawLocations.isEmpty()) {
                TravelledRawLocation travelledRawLocation = new TravelledRawLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getBearing());
                viewModel.travelledRawLocations.add(travelledRawLocation);
            } else {
                TravelledRawLocation lastTravelledRawLocation = (TravelledRawLocation) viewModel.travelledRawLocations.peekLast();
                if (lastTravelledRawLocation != null) {
                    Point currentPoint = Point.fromLngLat(location.getLongitude(), location.getLatitude());
                    Point lastPoint = Point.fromLngLat(lastTravelledRawLocation.longitude, lastTravelledRawLocation.latitude);
                    // Point.fromLngLat takes longitude first, the reverse of Location's
                    // latitude/longitude order.
                    double distance = TurfMeasurement.distance(currentPoint, lastPoint, "meters");
                    // Distance is measured to the last stored point, not the last received one.
                    // With a 10 m minimum and fixes 4 m, 8 m and 12 m from it, only the 12 m fix
                    // is added, and later checks start from there.
                    if (distance >= viewModel.garvevelNav.navEngineConfig().minimumDistanceBetweenRecordedLocations()) {
                        TravelledRawLocation travelledRawLocation = new TravelledRawLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getBearing());
                        viewModel.travelledRawLocations.add(travelledRawLocation);
                    }
                }
            }
        }
    }
}
