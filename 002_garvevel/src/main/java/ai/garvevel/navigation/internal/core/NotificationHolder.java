/*
 * Holds the session's foreground notification. The presenter is built at once, so the service has
 * a notification to start in the foreground with. active stays true until the service releases the
 * holder; enabled says whether progress updates are shown in the notification at all.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.core.navigation.notification.NavigationNotification;

import android.app.Application;

public final class NotificationHolder {
    public final NavigationNotificationPresenter presenter;
    public NavigationNotification navigationNotification;
    public boolean active;
    public boolean enabled;

    public NotificationHolder(Application application, GarvevelNav navigation) {
        presenter = new NavigationNotificationPresenter(application, navigation);
        navigationNotification = presenter;
        active = true;
        enabled = true;
    }
}
