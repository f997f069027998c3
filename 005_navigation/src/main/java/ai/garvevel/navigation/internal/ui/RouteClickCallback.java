package ai.garvevel.navigation.internal.ui;

/**
 * Listener handed to the route line rebuilt for a new style; route clicks are handled by
 * RouteSelectionMapClickListener. Has no members.
 */
public final class RouteClickCallback implements RouteLineListener {
}
