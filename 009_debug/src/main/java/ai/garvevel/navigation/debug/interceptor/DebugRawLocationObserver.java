/*
 * While recording is on, each new raw location is appended to NavDataManager's location data. It
 * is then copied into a ReplayLocationModel, stamped by the base class and appended to the replay
 * report. The first accepted fix also calls insertNavigationRecordExtraData with that fix's time.
 */
package ai.garvevel.navigation.debug.interceptor;

import ai.garvevel.navigation.debug.data.NavDataManager;
import ai.garvevel.navigation.debug.model.ReplayLocationModel;
import ai.garvevel.navigation.debug.model.ReplayRawLocationEventModel;

import android.location.Location;
import android.os.Build;

public class DebugRawLocationObserver extends BaseReplayObserver<Location> {

    private long lastTime;

    @Override
    public void onChanged(Location location) {
        if (NavDataManager.isRecordNavigation) {
            // A fix with the same timestamp as the last accepted one is dropped before it takes an
            // index. For example, two updates both at 5000 produce one event. Because lastTime
            // starts at 0, a zero-time fix is also dropped unless a nonzero fix came first.
            if (location.getTime() == lastTime) {
                return;
            }
            lastTime = location.getTime();
            // Start recording after obtaining the first location
            long reportIndex = getReportIndex();
            // An index of 0 means nothing has been stamped since creation or resetData.
            if (reportIndex == 0) {
                NavDataManager.insertNavigationRecordExtraData(lastTime);
            }

            NavDataManager.appendLocation(location);
            ReplayLocationModel locationModel = new ReplayLocationModel();
            locationModel.setLatitude(location.getLatitude());
            locationModel.setLongitude(location.getLongitude());
            locationModel.setAltitude(location.getAltitude());
            locationModel.setSpeed(location.getSpeed());
            locationModel.setBearing(location.getBearing());
            if (location.getTime() != 0) {
                locationModel.setTime(location.getTime());
            } else {
                locationModel.setTime(System.currentTimeMillis());
            }
            locationModel.setProvider(location.getProvider());
            locationModel.setHaveAccuracy(location.hasAccuracy());
            locationModel.setAccuracy(location.getAccuracy());
            locationModel.setProvider(location.getProvider());
            // Bearing accuracy is only available from API 26, so on older devices those fields
            // keep their defaults.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                locationModel.setHasBearingAccuracy(location.hasBearingAccuracy());
                locationModel.setBearingAccuracyDegrees(location.getBearingAccuracyDegrees());
            }
            ReplayRawLocationEventModel replayRawLocationEventModel = new ReplayRawLocationEventModel(locationModel);
            insetBaseData(replayRawLocationEventModel);
            NavDataManager.appendReplayReport(replayRawLocationEventModel);
        }
    }
}
