package ai.garvevel.navigation.internal.ui;

/**
 * Provider handed to the route line rebuilt for a new style. Has no members.
 */
public final class RouteFeatureFilter implements RouteLineProvider {
}
