package ai.garvevel.navigation.ui;

/**
 * Where routes come from right now: online, the offline engine, neither, or a reroute in flight.
 */
public enum RouteConnectionStatus {
    ONLINE,
    OFFLINE,
    OFFLINE_UNAVAILABLE,
    SWITCHING
}
