package ai.garvevel.navigation.core.offroute;

public enum NavigationState {
    ON_ROUTE,
    OFF_ROUTE,
    GUIDANCE
}
