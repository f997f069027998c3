package ai.garvevel.navigation.ui.speed;

/**
 * Names the motion states the speedometer tracks between location updates.
 */
public final class NavigationSpeedEngine {

    private NavigationSpeedEngine() {
    }

    /**
     * Constant order fixes the ordinals, so reordering changes any ordinal-based use.
     */
    public enum SpeedMotionState { UNKNOWN , MOVING , MAYBE_STATIONARY , STATIONARY , STALE_MOVING , STALE_DECAY , LOST }
}
