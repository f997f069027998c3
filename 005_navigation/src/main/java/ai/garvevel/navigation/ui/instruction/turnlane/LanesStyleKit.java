package ai.garvevel.navigation.ui.instruction.turnlane;

/**
 * Drawing options of the lane pictures.
 */
public final class LanesStyleKit {

    private LanesStyleKit() {
    }

    /**
     * How a design frame is fitted into the target rectangle.
     */
    public enum ResizingBehavior {
        AspectFit,
        AspectFill,
        Stretch,
        Center
    }
}
