/*
 * A broadcast receiver that stops navigation through its owner on any broadcast, ignoring the
 * intent's contents. It does nothing when the owner has no navigation.
 */
package ai.garvevel.navigation.internal.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class NavigationStopReceiver extends BroadcastReceiver {
    public final NavigationNotificationPresenter owner;

    public NavigationStopReceiver(NavigationNotificationPresenter owner) {
        super();
        this.owner = owner;
    }

    public void onReceive(Context context, Intent intent) {
        if (this.owner.navigation != null)
            this.owner.navigation.stopNavigation();
    }

}
