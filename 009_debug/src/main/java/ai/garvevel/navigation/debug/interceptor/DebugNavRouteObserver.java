/*
 * While recording is on, each non-null route is saved through appendNavRouterData and appended to
 * the replay report as a stamped route event. Exceptions from either step are logged and
 * swallowed, so the observer keeps receiving updates.
 */
package ai.garvevel.navigation.debug.interceptor;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.debug.data.NavDataManager;
import ai.garvevel.navigation.debug.model.ReplayRouteEventModel;

import timber.log.Timber;

public class DebugNavRouteObserver extends BaseReplayObserver<DirectionsRoute>{

    @Override
    public void onChanged(DirectionsRoute directionsRoute) {
        if (NavDataManager.isRecordNavigation && directionsRoute != null) {
            try {
                NavDataManager.appendNavRouterData(NavDataManager.application, directionsRoute);
                ReplayRouteEventModel routeEventModel = new ReplayRouteEventModel(directionsRoute);
                insetBaseData(routeEventModel);
                NavDataManager.appendReplayReport(routeEventModel);
            } catch (Exception e) {
                Timber.e(e, "Error in DebugNavRouteObserver.onChanged");
            }
        }
    }
}
