/*
 * On a navigation restart, clears the dissolved route line through the controller's navigation
 * view.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.listeners.RestartNavigationListener;

public final class RestartListener implements RestartNavigationListener {

    public final SummaryStateController controller;

    public RestartListener(SummaryStateController controller) {
        this.controller = controller;
    }

    @Override
    public void onRestart() {
        controller.navigationView.clearDissolvedRouteLine();
    }
}
