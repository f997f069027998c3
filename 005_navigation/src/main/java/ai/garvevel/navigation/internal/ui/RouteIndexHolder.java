/*
 * Immutable pair of a route line controller and an integer index, both set once in the
 * constructor.
 */
package ai.garvevel.navigation.internal.ui;

public final class RouteIndexHolder {
    public final int index;
    public final MapRouteLine controller;

    public RouteIndexHolder(MapRouteLine controller, int index) {
                super();
        this.controller = controller;
        this.index = index;
    }
}
