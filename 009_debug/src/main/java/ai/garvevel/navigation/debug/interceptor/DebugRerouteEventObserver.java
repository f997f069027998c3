/*
 * Records each non-null off-route event as a reroute-request replay entry. It holds the route
 * progress's remaining distance and a snapshot of the event's location, is stamped by the base
 * class and is appended to the report. Unlike the route observers, it does not check the recording
 * flag.
 */
package ai.garvevel.navigation.debug.interceptor;

import ai.garvevel.navigation.core.offroute.OffRouteEvent;
import ai.garvevel.navigation.debug.data.NavDataManager;
import ai.garvevel.navigation.debug.model.ReplayLocationModel;
import ai.garvevel.navigation.debug.model.ReplayReRouteReqEventModel;

public class DebugRerouteEventObserver extends BaseReplayObserver<OffRouteEvent> {

    @Override
    public void onChanged(OffRouteEvent offRouteEvent) {
        if (offRouteEvent == null) {
            return;
        }
        ReplayLocationModel replayLocationModel = new ReplayLocationModel();
        // Without a location the snapshot keeps its defaults. Provider and accuracy are not copied
        // here.
        if (offRouteEvent.getLocation() != null) {
            replayLocationModel.setTime(offRouteEvent.getLocation().getTime());
            replayLocationModel.setBearing(offRouteEvent.getLocation().getBearing());
            replayLocationModel.setAltitude(offRouteEvent.getLocation().getAltitude());
            replayLocationModel.setSpeed(offRouteEvent.getLocation().getSpeed());
            replayLocationModel.setLongitude(offRouteEvent.getLocation().getLongitude());
            replayLocationModel.setLatitude(offRouteEvent.getLocation().getLatitude());
        }
        ReplayReRouteReqEventModel.RelayReRouteReqData reRouteReqData = new ReplayReRouteReqEventModel.RelayReRouteReqData(offRouteEvent.getRouteProgress().distanceRemaining, replayLocationModel);
        ReplayReRouteReqEventModel reRouteRespEventModel = new ReplayReRouteReqEventModel(reRouteReqData);
        insetBaseData(reRouteRespEventModel);
        NavDataManager.appendReplayReport(reRouteRespEventModel);
    }
}
