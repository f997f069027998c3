package ai.garvevel.navigation.internal.core;

/** Empty marker interface. */
public interface NavigationMarker {
}
