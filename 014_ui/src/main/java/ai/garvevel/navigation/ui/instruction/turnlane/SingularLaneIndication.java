package ai.garvevel.navigation.ui.instruction.turnlane;

import java.util.EnumSet;

/**
 * 单车道指示枚举，表示车道允许的转向（直行/左转/右转/U 型反转等）。
 * <p>
 * Singular lane direction indications.
 */
public enum SingularLaneIndication {
    /**
     * LEFTS and RIGHTS leave out STRAIGHT_AHEAD and U_TURN, so a U-turn belongs to neither side.
     */
    SHARP_RIGHT,        // 急右转
    RIGHT,              // 右转
    SLIGHT_RIGHT,       // 微右转
    STRAIGHT_AHEAD,     // 直行
    SLIGHT_LEFT,        // 微左转
    LEFT,               // 左转
    SHARP_LEFT,         // 急左转
    U_TURN;             // U 型转弯

    /** 左侧车道指示集合 / Set of left-direction indications */
    public static final EnumSet<SingularLaneIndication> LEFTS = EnumSet.of(SHARP_LEFT, LEFT, SLIGHT_LEFT);

    /** 右侧车道指示集合 / Set of right-direction indications */
    public static final EnumSet<SingularLaneIndication> RIGHTS = EnumSet.of(SHARP_RIGHT, RIGHT, SLIGHT_RIGHT);

    /**
     * 根据 maneuver modifier 字符串构建对应的车道指示枚举。
     * <p>
     * Builds a lane indication based on a maneuver modifier.
     *
     * @param maneuverModifier the maneuver modifier string (e.g. "left", "sharp right", "uturn")
     * @return the corresponding {@link SingularLaneIndication}, defaulting to {@link #STRAIGHT_AHEAD}
     */
    public static SingularLaneIndication fromManeuverDirection(String maneuverModifier) {
        // maneuverModifier must not be null, since equals is called on it. Matching is exact and
        // case-sensitive, so "Left" or "sharp  right" does not match.
        if (maneuverModifier.equals("left")) {
            return LEFT;
        } else if (maneuverModifier.equals("sharp right")) {
            return SHARP_RIGHT;
        } else if (maneuverModifier.equals("sharp left")) {
            return SHARP_LEFT;
        } else if (maneuverModifier.equals("right")) {
            return RIGHT;
        } else if (maneuverModifier.equals("slight right")) {
            return SLIGHT_RIGHT;
        } else if (maneuverModifier.equals("slight left")) {
            return SLIGHT_LEFT;
        } else if (maneuverModifier.equals("uturn")) {
            return U_TURN;
        }
        // Any unmatched modifier, including "straight", ends here, so an unknown value cannot be
        // told apart from a real straight-ahead one.
        return STRAIGHT_AHEAD;
    }
}
