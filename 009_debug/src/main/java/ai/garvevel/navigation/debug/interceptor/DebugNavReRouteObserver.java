/*
 * While recording is on, takes the first route of each non-empty rerouted list, stores it through
 * appendNavRouterData and logs it to the replay report. A route whose distance is null or exactly
 * -1000 is reported instead as a reroute error carrying its weight name, or "unknown" when that is
 * null. Exceptions are logged and not passed on to the observer's caller.
 */
package ai.garvevel.navigation.debug.interceptor;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.debug.data.NavDataManager;
import ai.garvevel.navigation.debug.model.ReplayReRouteRespEventModel;
import ai.garvevel.navigation.debug.model.ReplayRerouteErrorModel;

import java.util.List;

import timber.log.Timber;

public class DebugNavReRouteObserver extends BaseReplayObserver<List<DirectionsRoute>>{

    @Override
    public void onChanged(List<DirectionsRoute> directionsRoutes) {
        if (NavDataManager.isRecordNavigation && directionsRoutes != null && !directionsRoutes.isEmpty()) {
            try {
                // record the primary route
                int primaryRouteIndex = 0;
                if (directionsRoutes.size() > primaryRouteIndex) {
                    DirectionsRoute directionsRoute = directionsRoutes.get(primaryRouteIndex);
                    if (directionsRoute == null) {
                        Timber.w("Primary route is null, skipping debug recording");
                        return;
                    }
                    // The route is stored before the distance check, so a route that ends up
                    // reported as an error is still saved.
                    NavDataManager.appendNavRouterData(NavDataManager.application, directionsRoute);
                    ReplayReRouteRespEventModel reRouteRespEventModel = new ReplayReRouteRespEventModel(directionsRoute);
                    // Stamping happens before the branch. In the error case the response event is
                    // discarded, and the error event copies its index, time and offset, so it
                    // takes that place in the sequence.
                    insetBaseData(reRouteRespEventModel);
                    
                    // Safe distance check with null handling
                    if (directionsRoute.distance() == null || directionsRoute.distance() == -1000) {
                        String weightName = directionsRoute.weightName() != null ? directionsRoute.weightName() : "unknown";
                        ReplayRerouteErrorModel replayRerouteErrorModel = new ReplayRerouteErrorModel(weightName);
                        replayRerouteErrorModel.setIndex(reRouteRespEventModel.getIndex());
                        replayRerouteErrorModel.setTime(reRouteRespEventModel.getTime());
                        replayRerouteErrorModel.setOffset(reRouteRespEventModel.getOffset());
                        NavDataManager.appendReplayReport(replayRerouteErrorModel);
                        return;
                    }
                    NavDataManager.appendReplayReport(reRouteRespEventModel);
                } else {
                    Timber.w("Routes list too small for primary route index: " + directionsRoutes.size());
                }
            } catch (Exception e) {
                Timber.e(e, "Error in DebugNavReRouteObserver.onChanged");
            }
        }
    }
}
