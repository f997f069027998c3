/*
 * Fans out a navigation result, made of a success flag and a status code, to listeners held in one
 * shared instance. Callers register and remove listeners on that instance, and onNavigationResult
 * calls each listener in the order it was added.
 */
package ai.garvevel.navigation.core.navigation;

import java.util.concurrent.CopyOnWriteArrayList;

public class NavigationResultEventDispatcher {
    public static NavigationResultEventDispatcher instance = null;

    /**
     * Creates the shared instance on first call and returns that same instance afterwards.
     */
    public static NavigationResultEventDispatcher getInstance() {
        if (instance == null) {
            instance = new NavigationResultEventDispatcher();
        }
        return instance;
    }

    /**
     * The copy-on-write list means the loop in onNavigationResult walks a snapshot, so a listener
     * that adds or removes listeners during its callback does not throw and does not change the
     * current round.
     */
    public final CopyOnWriteArrayList<NavigationResultListener> listeners = new CopyOnWriteArrayList<>();

    public final void setNavigationResultListeners(NavigationResultListener listener) {
        // Null and already-registered listeners are ignored, so each listener receives each result
        // once.
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);

    }

    /**
     * Removes the given listener, or all listeners when {@code listener} is null.
     */
    public final void removeNavigationResultListeners(NavigationResultListener listener) {
        if (listener == null) {
            listeners.clear();
            return;
        } else if (!listeners.contains(listener)) {
            return;
        }
        listeners.remove(listener);
    }

    public final void onNavigationResult(boolean success ,int statusCode) {
        for (NavigationResultListener listener : listeners) {
            listener.onNavigationResult(success, statusCode);
        }
    }

}
