/*
 * Copies each incoming GNSS Location into a ReplayLocationModel and wraps it as a raw-location
 * event. The base class stamps the event with its index, time and offset, and the event goes to
 * NavDataManager.saveGNSSLocation. Unlike the raw-location observer, it neither checks the
 * recording flag nor skips repeated timestamps.
 */
package ai.garvevel.navigation.debug.interceptor;

import ai.garvevel.navigation.debug.data.NavDataManager;
import ai.garvevel.navigation.debug.model.ReplayLocationModel;
import ai.garvevel.navigation.debug.model.ReplayRawLocationEventModel;

import android.location.Location;

public class DebugGNSSLocationObserver extends BaseReplayObserver<Location> {

    @Override
    public void onChanged(Location location) {
        ReplayLocationModel locationModel = new ReplayLocationModel();
        locationModel.setLatitude(location.getLatitude());
        locationModel.setLongitude(location.getLongitude());
        locationModel.setAltitude(location.getAltitude());
        locationModel.setSpeed(location.getSpeed());
        locationModel.setBearing(location.getBearing());
        // The model keeps the fix's own timestamp, while the event's time is set later from the
        // wall clock.
        locationModel.setTime(location.getTime());
        locationModel.setProvider(location.getProvider());
        locationModel.setHaveAccuracy(location.hasAccuracy());
        locationModel.setAccuracy(location.getAccuracy());

        ReplayRawLocationEventModel replayRawLocationEventModel = new ReplayRawLocationEventModel(locationModel);
        insetBaseData(replayRawLocationEventModel);
        NavDataManager.saveGNSSLocation(replayRawLocationEventModel);
    }
}
