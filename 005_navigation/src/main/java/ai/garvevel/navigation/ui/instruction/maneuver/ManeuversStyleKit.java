package ai.garvevel.navigation.ui.instruction.maneuver;

/**
 * Drawing options of the maneuver icons.
 */
public final class ManeuversStyleKit {

    private ManeuversStyleKit() {
    }

    /**
     * How an icon's design frame is fitted into the target rectangle.
     */
    public enum ResizingBehavior {
        AspectFit,
        AspectFill,
        Stretch,
        Center
    }
}
