package ai.garvevel.navigation.ui.view;

/**
 * Corner the arrow of a {@link BubbleLayout} points from.
 */
public enum ArrowDirection {
    TOP_LEFT(0),
    TOP_RIGHT(1);

    private final int value;

    ArrowDirection(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The direction with this value (the bl_arrowDirection attribute), TOP_LEFT for unknown ones.
     */
    public static ArrowDirection fromInt(int value) {
        for (ArrowDirection direction : values()) {
            if (direction.value == value) {
                return direction;
            }
        }
        return TOP_LEFT;
    }
}
