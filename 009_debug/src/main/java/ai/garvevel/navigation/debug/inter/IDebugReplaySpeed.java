package ai.garvevel.navigation.debug.inter;

/**
 * Replay speed control. Both steps return a double.
 */
public interface IDebugReplaySpeed {
    /**
     * Speed up
     */
    double forward();

    /**
     * Slow down
     */
    double down();
}
