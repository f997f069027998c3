package ai.garvevel.navigation.core.navigation;

/**
 * Receives the outcome of a navigation request: whether it succeeded and its status code.
 */
public interface NavigationResultListener {
    void onNavigationResult(boolean success, int statusCode);
}
