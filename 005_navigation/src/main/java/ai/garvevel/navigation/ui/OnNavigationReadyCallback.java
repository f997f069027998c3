package ai.garvevel.navigation.ui;

/**
 * Called by {@link NavigationView#initialize(OnNavigationReadyCallback)} once the map and the view
 * model are ready; navigation can be started from here.
 */
public interface OnNavigationReadyCallback {

    /**
     * @param isRunning true when the view model already runs a navigation (for example after the
     *                  activity was recreated)
     */
    void onNavigationReady(boolean isRunning);
}
