/*
 * Reacts to navigation starting or stopping by updating the shared view model. It records the
 * running flag, and on start it forwards the event to the view event dispatcher. On stop it
 * reports a billing-end telemetry event, tells the navigation listener that navigation finished,
 * and lets the view model tear down. Nothing beyond the flag happens while the dispatcher is null.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.core.NBFeatureFlag;
import ai.garvevel.maps.Garvevel;
import ai.garvevel.navigation.core.instrumentation.NBBillingEvent;
import ai.garvevel.navigation.core.instrumentation.NBEventType;
import ai.garvevel.navigation.core.navigation.NavigationEventListener;
import ai.garvevel.navigation.ui.NavigationViewModel;
import ai.garvevel.navigation.ui.listeners.NavigationListener;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * When navigation stops, tracks the billing end event (only when instrumentation is enabled and a
 * telemetry manager is set), invokes {@code NavigationListener.onNavigationFinished()}, and runs
 * {@code onNavigationExit()}.
 */
public final class NavigationRunningListener implements NavigationEventListener {
    public final NavigationViewModel viewModel;

    public NavigationRunningListener(NavigationViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public final void onRunning(boolean running) {
        NavigationViewModel vm = viewModel;
        // Stored before the dispatcher check, so the flag stays current even when no dispatcher is
        // attached.
        vm.navigationActive = running;
        if (vm.viewEventDispatcher == null) {
            return;
        }
        // Starting only tells the navigation listener. All remaining work happens only when running
        // becomes false.
        if (running) {
            vm.viewEventDispatcher.notifyNavigationRunning();
            return;
        }

        if (NBFeatureFlag.isInstrumentationEnabled() && vm.telemetryManager != null) {
            SharedPreferences prefs = Garvevel.getApplicationContext().getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE);
            // Both reads fall back when a key is missing: to a new random session id, and to a
            // start time of now, which makes the duration 0.
            String sessionId = prefs.getString("ROUTE_SESSION_ID", UUID.randomUUID().toString());
            long start = prefs.getLong("ROUTE_START_TIMESTAMP", System.currentTimeMillis());
            // Elapsed milliseconds are truncated to whole seconds before being widened to double,
            // so 2500 ms gives 2.0.
            double duration = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - start);
            NBBillingEvent billingEndEvent = new NBBillingEvent(NBEventType.EventTypeNavigationBillingEnd,
                    sessionId, duration);
            vm.telemetryManager.trackEvent(NBEventType.EventTypeNavigationBillingEnd.name(), billingEndEvent.toHashMap());
        }

        NavigationListener l = vm.viewEventDispatcher.navigationListener;
        if (l != null) {
            l.onNavigationFinished();
        }
        // Runs last, after the listener has been told that navigation finished.
        vm.onNavigationExit();
    }
}
