package ai.garvevel.navigation.ui.listeners;

/**
 * Told when the user cancels navigation, when navigation finishes and when it starts running.
 */
public interface NavigationListener {

    void onCancelNavigation();

    void onNavigationFinished();

    void onNavigationRunning();
}
