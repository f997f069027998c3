package ai.garvevel.navigation.core.navigation.notification;

import ai.garvevel.navigation.core.navigator.NavProgress;

import android.app.Notification;
import android.content.Context;

/**
 * The notification shown while NavigationService runs in the foreground.
 */
public interface NavigationNotification {
    Notification getNotification();

    int getNotificationId();

    void updateNotification(NavProgress navProgress);

    void onNavigationStopped(Context context);
}
