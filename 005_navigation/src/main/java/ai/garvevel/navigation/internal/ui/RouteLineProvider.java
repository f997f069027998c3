package ai.garvevel.navigation.internal.ui;

/**
 * Type of the provider slot of the {@link MapRouteLine} constructor; the route line keeps no
 * reference to it.
 */
public interface RouteLineProvider {
}
