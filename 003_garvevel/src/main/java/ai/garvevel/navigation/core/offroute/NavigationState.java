package ai.garvevel.navigation.core.offroute;

/**
 * Represents the evaluated puck state.
 */
public enum NavigationState {
  /** Puck remains snapped during normal driving. */
  ON_ROUTE,
  /** Puck is off the route. */
  OFF_ROUTE,
  /** Puck is inside a maneuver guidance window. */
  GUIDANCE
}
