package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.core.instrumentation.NBEventType;
import ai.garvevel.navigation.ui.NavigationViewModel;

/**
 * Sends the pending reroute event, then clears the view model's pending reroute runnable,
 * reroute event builder and reroute session.
 */
public final class RerouteResetTask implements Runnable {
    public final NavigationViewModel viewModel;

    public RerouteResetTask(NavigationViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public final void run() {
        // Order matters: the event is sent while the runnable, builder and session are still set.
        // They are cleared only afterwards.
        viewModel.sendPendingRerouteEvent(NBEventType.EventTypeNavigationReroute.name());
        viewModel.pendingRerouteRunnable = null;
        viewModel.rerouteEventBuilder = null;
        viewModel.rerouteSession = null;
    }
}
