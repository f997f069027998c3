package ai.garvevel.navigation.ui.listeners;

/**
 * Told when a simulated navigation restarts from the route's origin.
 */
public interface RestartNavigationListener {

    void onRestart();
}
