package ai.garvevel.navigation.ui.speed;

/**
 * Constant order fixes the ordinals, so reordering changes any ordinal-based use.
 */
public enum NavigationSpeedEngine$SpeedMotionState { UNKNOWN , MOVING , MAYBE_STATIONARY , STATIONARY , STALE_MOVING , STALE_DECAY , LOST }
