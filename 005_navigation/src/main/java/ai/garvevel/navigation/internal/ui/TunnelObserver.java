/*
 * Passes each tunnel flag to the host's navigation view, cast to NavigationViewController.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.NavigationViewController;

import androidx.lifecycle.Observer;

/**
 * Tunnel change observer. Forwards events to {@link NavigationViewController}.
 */
public final class TunnelObserver implements Observer<Boolean> {

    public final NavigationObservers observers;

    public TunnelObserver(NavigationObservers observers) {
        this.observers = observers;
    }

    /**
     * The cast throws ClassCastException when the host's navigationView is not a
     * NavigationViewController.
     */
    @Override
    public final void onChanged(Boolean inTunnel) {
        ((NavigationViewController) this.observers.host.navigationView).onUserInTunnel(inTunnel);
    }
}
