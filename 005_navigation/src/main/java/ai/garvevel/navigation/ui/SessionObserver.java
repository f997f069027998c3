package ai.garvevel.navigation.ui;

import ai.garvevel.navigation.core.instrumentation.InstrumentationRouteSession;
import ai.garvevel.navigation.internal.ui.NavigationObservers;

import android.content.Context;

import androidx.lifecycle.Observer;

/**
 * Records when each instrumentation session (one per started navigation) begins, under
 * "ROUTE_START_TIMESTAMP" in "navigation_view_prefs", where the trip and billing events read it.
 */
public final class SessionObserver implements Observer<InstrumentationRouteSession> {

    public final NavigationObservers holder;
    private InstrumentationRouteSession lastSession;

    public SessionObserver(NavigationObservers holder) {
        this.holder = holder;
    }

    @Override
    public void onChanged(InstrumentationRouteSession session) {
        if (session == null || session == lastSession) {
            return;
        }
        lastSession = session;
        holder.host.navigationView.getContext()
                .getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE)
                .edit()
                .putLong("ROUTE_START_TIMESTAMP", System.currentTimeMillis())
                .apply();
    }
}
