package ai.garvevel.navigation.ui.instruction.turnlane;

/**
 * One lane of the turn-lane banner, named by the key of its drawable in {@link TurnLaneMap}.
 */
public class TurnLaneViewData {

    private final String drawableKey;

    public TurnLaneViewData(String drawableKey) {
        this.drawableKey = drawableKey;
    }

    public String getDrawableKey() {
        return drawableKey;
    }
}
