/*
 * Marker interface with no methods; implementing it only tags a type.
 */
package ai.garvevel.navigation.internal.core;

public interface NavigationMarker2 { }
