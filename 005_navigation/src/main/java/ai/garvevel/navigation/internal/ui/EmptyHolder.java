/*
 * Implements RouteLineListener and adds no members of its own.
 */
package ai.garvevel.navigation.internal.ui;

public final class EmptyHolder implements RouteLineListener {
	public EmptyHolder() {
		super();
	}
}
