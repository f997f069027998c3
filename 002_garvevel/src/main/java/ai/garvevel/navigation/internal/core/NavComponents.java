/*
 * The parts of a running session that the location handler reports to: the event dispatcher with
 * the listeners, and the holder of the foreground notification.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.navigation.core.navigation.NavigationEventDispatcher;

public final class NavComponents {
    public final NavigationEventDispatcher dispatcher;
    public final NotificationHolder notificationHolder;

    public NavComponents(NavigationEventDispatcher dispatcher, NotificationHolder notificationHolder) {
        this.dispatcher = dispatcher;
        this.notificationHolder = notificationHolder;
    }
}
