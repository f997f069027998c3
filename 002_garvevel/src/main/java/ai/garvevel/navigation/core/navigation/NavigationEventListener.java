package ai.garvevel.navigation.core.navigation;

/**
 * Told when the navigation session starts (true) and stops (false).
 */
public interface NavigationEventListener {
    void onRunning(boolean running);
}
