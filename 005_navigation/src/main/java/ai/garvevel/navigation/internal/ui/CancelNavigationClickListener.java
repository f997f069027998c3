/*
 * Turns a click on any view into a cancel-navigation callback on whatever listener the dispatcher
 * currently holds.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.NavigationViewEventDispatcher;
import ai.garvevel.navigation.ui.listeners.NavigationListener;

import android.view.View;

public final class CancelNavigationClickListener implements View.OnClickListener {
    public final NavigationViewEventDispatcher dispatcher;

    public CancelNavigationClickListener(NavigationViewEventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void onClick(View v) {
        // The listener is read at click time, so one set after construction is used; with none set
        // the click does nothing.
        NavigationListener listener = dispatcher.navigationListener;
        if (listener != null) {
            listener.onCancelNavigation();
        }
    }
}
