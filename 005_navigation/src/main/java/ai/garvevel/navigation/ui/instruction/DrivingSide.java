package ai.garvevel.navigation.ui.instruction;

/**
 * Side of the road traffic drives on.
 */
public enum DrivingSide {
    LEFT,
    RIGHT
}
