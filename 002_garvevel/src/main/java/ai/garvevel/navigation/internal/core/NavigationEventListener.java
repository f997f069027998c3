/*
 * Declares no methods and serves only as a type.
 */
package ai.garvevel.navigation.internal.core;

public interface NavigationEventListener {
}
