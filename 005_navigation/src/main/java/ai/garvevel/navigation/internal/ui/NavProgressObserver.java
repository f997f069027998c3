/*
 * Lifecycle observer that passes every progress value to the navigation view's updateNavProgress
 * through holder.host. Null is forwarded too, because this observer has no null check.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.ui.NavigationViewController;

import androidx.lifecycle.Observer;

public final class NavProgressObserver implements Observer {

    public final void onChanged(Object progress) {
        NavProgress navProgress = (NavProgress)progress;
        ((NavigationViewController)this.holder.host.navigationView).updateNavProgress(navProgress);
    }

    public NavProgressObserver(NavigationObservers holder) {
        super();
        this.holder = holder;
    }

    public final NavigationObservers holder;
}
