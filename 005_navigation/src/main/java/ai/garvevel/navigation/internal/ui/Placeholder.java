/*
 * RouteLineProvider implementation that adds no members of its own.
 */
package ai.garvevel.navigation.internal.ui;

public final class Placeholder implements RouteLineProvider {
}
