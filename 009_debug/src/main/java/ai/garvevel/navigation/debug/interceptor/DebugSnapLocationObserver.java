/*
 * Records snapped locations into the replay report while navigation recording is on. Each incoming
 * Location is copied field by field into a ReplayLocationModel, wrapped in a snap-location event,
 * passed to insetBaseData and then appended through NavDataManager. The lastTime field holds the
 * previous fix's timestamp so that repeated fixes are dropped.
 */
package ai.garvevel.navigation.debug.interceptor;

import ai.garvevel.navigation.debug.data.NavDataManager;
import ai.garvevel.navigation.debug.model.ReplayLocationModel;
import ai.garvevel.navigation.debug.model.ReplaySnapLocationEventModel;

import android.location.Location;
import android.os.Build;

public class DebugSnapLocationObserver extends BaseReplayObserver<Location> {

    /**
     * Starts at 0, so a first fix whose getTime() is 0 matches it and is skipped.
     */
    private long lastTime;

    @Override
    public void onChanged(Location rawLocation) {
        //只有当录制开关打开时才录制定位数据
        if (NavDataManager.isRecordNavigation) {

            //如果时间戳相同，则跳过
            if (rawLocation.getTime() == lastTime) {
                return;
            }
            // Updated before the model is built, so a later fix with this same time is skipped.
            lastTime = rawLocation.getTime();
            ReplayLocationModel location = new ReplayLocationModel();
            location.setLatitude(rawLocation.getLatitude());
            location.setLongitude(rawLocation.getLongitude());
            location.setAltitude(rawLocation.getAltitude());
            location.setSpeed(rawLocation.getSpeed());
            location.setBearing(rawLocation.getBearing());
            // A zero time reaches this point only when lastTime is nonzero, for example a 0 fix
            // after one stamped 1000; it is then replaced by the wall clock.
            if(rawLocation.getTime() != 0){
                location.setTime(rawLocation.getTime());
            }else{
                location.setTime(System.currentTimeMillis());
            }
            location.setHaveAccuracy(rawLocation.hasAccuracy());
            location.setAccuracy(rawLocation.getAccuracy());
            // The bearing accuracy accessors exist from API 26 (Android O); on older devices these
            // two fields are not set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                location.setHasBearingAccuracy(rawLocation.hasBearingAccuracy());
                location.setBearingAccuracyDegrees(rawLocation.getBearingAccuracyDegrees());
            }
            location.setProvider(rawLocation.getProvider());

            ReplaySnapLocationEventModel replayRawLocationEventModel = new ReplaySnapLocationEventModel(
                    location);
            // insetBaseData runs before appendReplayReport, so the event is filled in when it is
            // handed over.
            insetBaseData(replayRawLocationEventModel);
            NavDataManager.appendReplayReport(replayRawLocationEventModel);
        }

    }
}
