/*
 * Holds a single route line, set once at construction.
 */
package ai.garvevel.navigation.internal.ui;

public final class NavigationStateHolder {
    public final MapRouteLine state;

    public NavigationStateHolder(MapRouteLine routeLine) {
        this.state = routeLine;
    }
}
