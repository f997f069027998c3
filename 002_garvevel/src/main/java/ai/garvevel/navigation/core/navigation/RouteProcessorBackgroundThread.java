/*
 * A background thread that runs RouteProcessorHandlerCallback over queued fixes: each fix is
 * processed in order on this thread and the results are delivered to the listener on the response
 * handler's thread.
 */
package ai.garvevel.navigation.core.navigation;

import ai.garvevel.navigation.core.milestone.Milestone;
import ai.garvevel.navigation.core.navigator.NavProgress;

import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.util.List;

public class RouteProcessorBackgroundThread extends HandlerThread {

    private static final int MSG_LOCATION_UPDATED = 1001;

    private final GarvevelNav navigation;
    private final Handler workHandler;

    public RouteProcessorBackgroundThread(GarvevelNav navigation, Handler responseHandler, Listener listener) {
        super("RouteProcessorBackgroundThread", Process.THREAD_PRIORITY_BACKGROUND);
        this.navigation = navigation;
        start();
        workHandler = new Handler(getLooper(), new RouteProcessorHandlerCallback(
                navigation.getDeadReckoningLocationEngine(), responseHandler, listener,
                navigation.navEngineConfig().isEnhancedReroute()));
    }

    public void queueUpdate(Location location) {
        workHandler.obtainMessage(MSG_LOCATION_UPDATED, new NavigationLocationUpdate(location, navigation))
                .sendToTarget();
    }

    /**
     * Results of processing one fix, in the order they are delivered.
     */
    public interface Listener {
        void onNewRouteProgress(Location location, NavProgress navProgress);

        void onMilestoneTrigger(List<Milestone> triggeredMilestones, NavProgress navProgress);

        void onUserOffRoute(Location location, boolean userOffRoute, boolean shouldReroute, String reason);

        void shouldHideAlternativeRoutes(Location location, NavProgress navProgress, boolean shouldHide);

        void onOffRouteLocationUpdate(Location location);
    }
}
