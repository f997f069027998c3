/*
 * Marker type for navigation buttons, with no methods of its own.
 */
package ai.garvevel.navigation.ui;

public interface NavigationButton {
}
