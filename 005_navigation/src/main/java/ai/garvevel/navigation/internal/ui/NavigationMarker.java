/*
 * Empty marker interface that declares no methods.
 */
package ai.garvevel.navigation.internal.ui;

public interface NavigationMarker {
}
