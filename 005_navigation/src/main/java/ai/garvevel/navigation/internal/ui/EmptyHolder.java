package ai.garvevel.navigation.internal.ui;

/**
 * Has no fields. Construction is its only behaviour.
 */
public final class EmptyHolder {
	public EmptyHolder() {
		super();
	}
}
