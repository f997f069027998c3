/*
 * Holds one label string, fixed at construction.
 */
package ai.garvevel.navigation.core.routefetcher;

public final class RouteTag {
    public final String label;

    public RouteTag(String label) {
        this.label = label;
    }
}
