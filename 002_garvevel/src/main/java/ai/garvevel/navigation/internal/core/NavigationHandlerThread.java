/*
 * The background thread that processes location fixes. Its handler runs a NavLocationHandler,
 * which computes progress for each fix and posts the results to the delivery handler given here,
 * so listeners are called on the delivery handler's thread. quit stops the thread.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.navigation.core.navigation.GarvevelNav;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

public final class NavigationHandlerThread extends NavigationMessenger {
    public final HandlerThread thread;
    public final NavLocationHandler locationHandler;

    public NavigationHandlerThread(Handler delivery, NavComponents components, GarvevelNav navigation) {
        this(startThread(), new NavLocationHandler(navigation.getDeadReckoningLocationEngine(), delivery, components),
                navigation);
    }

    private NavigationHandlerThread(HandlerThread thread, NavLocationHandler locationHandler, GarvevelNav navigation) {
        super(new Handler(thread.getLooper(), locationHandler), navigation, locationHandler.stepAdvancer);
        this.thread = thread;
        this.locationHandler = locationHandler;
    }

    private static HandlerThread startThread() {
        HandlerThread thread = new HandlerThread("NavigationHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        return thread;
    }

    public void quit() {
        thread.quit();
    }
}
