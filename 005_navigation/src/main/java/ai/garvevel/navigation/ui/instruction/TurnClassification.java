package ai.garvevel.navigation.ui.instruction;

import ai.garvevel.navigation.ui.instruction.turnlane.SingularLaneIndication;

/**
 * How sharply one lane arrow turns, seen from the side the lane is drawn on: a turn towards that
 * side is a plain turn, a turn away from it is an opposite turn.
 */
public enum TurnClassification {
    STRAIGHT_AHEAD,
    SLIGHT_TURN,
    TURN,
    SHARP_TURN,
    U_TURN,
    OPPOSITE_TURN,
    OPPOSITE_SLIGHT_TURN,
    OPPOSITE_U_TURN;

    /**
     * Classifies an indication for a lane drawn on {@code assumed} side in traffic that drives on
     * {@code actual} side. A U-turn goes across the road, towards the side opposite the driving
     * side; drawn on that side it is a U_TURN, otherwise an OPPOSITE_U_TURN. An opposite sharp turn
     * counts as an opposite turn.
     */
    public static TurnClassification a(SingularLaneIndication indication, DrivingSide assumed, DrivingSide actual) {
        switch (indication) {
            case STRAIGHT_AHEAD:
                return STRAIGHT_AHEAD;
            case U_TURN:
                return assumed != actual ? U_TURN : OPPOSITE_U_TURN;
            case SLIGHT_LEFT:
                return assumed == DrivingSide.LEFT ? SLIGHT_TURN : OPPOSITE_SLIGHT_TURN;
            case SLIGHT_RIGHT:
                return assumed == DrivingSide.RIGHT ? SLIGHT_TURN : OPPOSITE_SLIGHT_TURN;
            case LEFT:
                return assumed == DrivingSide.LEFT ? TURN : OPPOSITE_TURN;
            case RIGHT:
                return assumed == DrivingSide.RIGHT ? TURN : OPPOSITE_TURN;
            case SHARP_LEFT:
                return assumed == DrivingSide.LEFT ? SHARP_TURN : OPPOSITE_TURN;
            case SHARP_RIGHT:
            default:
                return assumed == DrivingSide.RIGHT ? SHARP_TURN : OPPOSITE_TURN;
        }
    }
}
