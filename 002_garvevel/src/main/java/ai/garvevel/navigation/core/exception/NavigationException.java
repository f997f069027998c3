package ai.garvevel.navigation.core.exception;

/**
 * Represents an exception that is thrown while using the Navigation SDK.
 */
public abstract class NavigationException extends RuntimeException {
}
