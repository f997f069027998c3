/*
 * Builds a lookup table, once when the class is initialized, that turns a LaneDrawingMethod
 * constant's ordinal into a fixed case number from 1 to 73, so that a switch can branch on an int
 * instead of on the enum. The static block sizes the array to the number of enum constants, then
 * writes one number per named constant, each inside its own try block. The numbers follow the
 * order of the lines here, not the order in which the enum declares its constants. Reordering the
 * enum therefore moves entries to new slots but keeps each name paired with the same number. Any
 * constant left without a line keeps the int default of 0, which matches none of the assigned
 * numbers.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.instruction.turnlane.LaneDrawingMethod;

/**
 * Maps each {@link LaneDrawingMethod} ordinal to a stable case number for switch statements.
 */
public abstract class LaneDrawingMethodSwitchMap {
    /**
     * Indexed by LaneDrawingMethod ordinal, and read as map[constant.ordinal()]; each slot holds
     * that constant's case number, or 0 if none was assigned. Because the length comes from the
     * enum loaded at run time, a lookup cannot go out of range for any of its constants.
     */
    public static final int[] $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod;

    static {
        // Sizing from values().length rather than from the 73 entries written here gives every
        // ordinal a slot even if the enum gains constants; such extra slots stay 0. The local
        // alias and the field refer to the same array, so the write through map below and the
        // writes through the field fill one table.
        int[] map = $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod = new int[LaneDrawingMethod.values().length];
        // Each assignment sits in its own try. If a named constant is missing from the
        // LaneDrawingMethod class present at run time, the field access throws NoSuchFieldError,
        // and only that one slot is skipped while every later line still runs. With the empty
        // catch, the skipped slot keeps 0 and class initialization still completes.
        try {
            // Whatever ordinal DRAW_LANE_STRAIGHT has, its slot gets 1. For example, if it were
            // the third constant (ordinal 2), map[2] becomes 1, and a switch reading
            // map[DRAW_LANE_STRAIGHT.ordinal()] lands on case 1.
            map[LaneDrawingMethod.DRAW_LANE_STRAIGHT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_SLIGHT_TURN.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            // Case numbers are not ordinals. If DRAW_LANE_TURN had ordinal 7, slot 7 would hold 3,
            // and slot 3 would hold whatever number some other constant's own line writes there.
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_TURN.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_SHARP_TURN.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_UTURN.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            // From here on the names combine two or more movements. Their numbers continue the one
            // running count rather than starting a new range, so a constant's name family cannot
            // be told from its number alone.
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_TURN.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_SHARP_TURN.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            // Each _USING_ variant gets its own number, distinct from the number of the plain
            // combination it extends. Here the plain form takes 7 and this variant takes 8, so a
            // switch can handle them as separate cases.
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_SHARP_TURN_USING_STRAIGHT.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_SHARP_TURN_USING_SHARP_TURN.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_SLIGHT_TURN_OR_TURN.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_SLIGHT_TURN_OR_TURN_USING_SLIGHT_TURN.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_SLIGHT_TURN_OR_TURN_USING_TURN.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_SLIGHT_TURN_OR_SHARP_TURN.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_SLIGHT_TURN_OR_SHARP_TURN_USING_SHARP_TURN.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_SLIGHT_TURN_OR_SHARP_TURN_USING_SLIGHT_TURN.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_SLIGHT_TURN_OR_UTURN.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_SLIGHT_TURN_OR_UTURN_USING_SLIGHT_TURN.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_SLIGHT_TURN_OR_UTURN_USING_UTURN.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_TURN_OR_SHARP_TURN.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_TURN_OR_SHARP_TURN_USING_SHARP_TURN.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_TURN_OR_SHARP_TURN_USING_TURN.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_TURN_OR_UTURN.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_TURN_OR_UTURN_USING_TURN.ordinal()] = 23;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_TURN_OR_UTURN_USING_UTURN.ordinal()] = 24;
        } catch (NoSuchFieldError e) {}
        try {
            // DRAW_LANE_OPPOSITE_TURN_OR_SLIGHT_TURN and its two variants take 25, 26 and 27. A
            // constant and its variants sit on adjacent numbers here, but not everywhere, as 46
            // and 47 show further down.
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_SLIGHT_TURN.ordinal()] = 25;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_SLIGHT_TURN_USING_SLIGHT_TURN.ordinal()] = 26;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_SLIGHT_TURN_USING_OPPOSITE_TURN.ordinal()] = 27;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_TURN.ordinal()] = 28;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_TURN_USING_TURN.ordinal()] = 29;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_TURN_USING_OPPOSITE_SLIGHT_TURN.ordinal()] = 30;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_SLIGHT_TURN.ordinal()] = 31;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_SLIGHT_TURN_USING_SLIGHT_TURN.ordinal()] = 32;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_SLIGHT_TURN_USING_OPPOSITE_SLIGHT_TURN.ordinal()] = 33;
        } catch (NoSuchFieldError e) {}
        try {
            // 34 and 35 are the first three-movement names. Their _USING_ variants come much
            // later, at 51 to 53 and at 54 to 56.
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_SLIGHT_TURN_OR_TURN.ordinal()] = 34;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_TURN_OR_UTURN.ordinal()] = 35;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_STRAIGHT_OR_SLIGHT_TURN.ordinal()] = 36;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_STRAIGHT_OR_TURN.ordinal()] = 37;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_STRAIGHT_OR_TURN_USING_STRAIGHT.ordinal()] = 38;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_STRAIGHT_OR_TURN_USING_TURN.ordinal()] = 39;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_STRAIGHT_OR_TURN_USING_OPPOSITE_SLIGHT_TURN.ordinal()] = 40;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_STRAIGHT_OR_SLIGHT_TURN.ordinal()] = 41;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_STRAIGHT_OR_SLIGHT_TURN_USING_STRAIGHT.ordinal()] = 42;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_STRAIGHT_OR_SLIGHT_TURN_USING_OPPOSITE_SLIGHT_TURN.ordinal()] = 43;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_STRAIGHT_OR_SLIGHT_TURN_USING_SLIGHT_TURN.ordinal()] = 44;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_STRAIGHT_OR_TURN.ordinal()] = 45;
        } catch (NoSuchFieldError e) {}
        try {
            // Here a variant is numbered before its plain form:
            // DRAW_LANE_STRAIGHT_OR_SLIGHT_TURN_USING_SLIGHT_TURN gets 46, and
            // DRAW_LANE_STRAIGHT_OR_SLIGHT_TURN gets 47 on the next line. The numbers therefore
            // give no ordering between a form and its variants.
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_SLIGHT_TURN_USING_SLIGHT_TURN.ordinal()] = 46;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_SLIGHT_TURN.ordinal()] = 47;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_SLIGHT_TURN_USING_STRAIGHT.ordinal()] = 48;
        } catch (NoSuchFieldError e) {}
        try {
            // DRAW_LANE_STRAIGHT_OR_TURN was numbered 6 near the top, while its two variants take
            // 49 and 50 here, far from their plain form.
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_TURN_USING_STRAIGHT.ordinal()] = 49;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_TURN_USING_TURN.ordinal()] = 50;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_SLIGHT_TURN_OR_TURN_USING_STRAIGHT.ordinal()] = 51;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_SLIGHT_TURN_OR_TURN_USING_SLIGHT_TURN.ordinal()] = 52;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_SLIGHT_TURN_OR_TURN_USING_TURN.ordinal()] = 53;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_TURN_OR_UTURN_USING_STRAIGHT.ordinal()] = 54;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_TURN_OR_UTURN_USING_TURN.ordinal()] = 55;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_TURN_OR_UTURN_USING_UTURN.ordinal()] = 56;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_STRAIGHT_OR_SLIGHT_TURN_USING_STRAIGHT.ordinal()] = 57;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_STRAIGHT_OR_SLIGHT_TURN_USING_SLIGHT_TURN.ordinal()] = 58;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_STRAIGHT_OR_SLIGHT_TURN_USING_OPPOSITE_TURN.ordinal()] = 59;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_STRAIGHT_OR_TURN_USING_STRAIGHT.ordinal()] = 60;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_STRAIGHT_OR_TURN_USING_TURN.ordinal()] = 61;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_STRAIGHT_OR_TURN_USING_OPPOSITE_TURN.ordinal()] = 62;
        } catch (NoSuchFieldError e) {}
        try {
            // Numbers 63 to 70 go to single-movement _USING_ names, well after the plain single
            // movements at 1 to 5. The plain and _USING_ forms of one movement are therefore not
            // adjacent numbers.
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_STRAIGHT_USING_STRAIGHT.ordinal()] = 63;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_SLIGHT_TURN_USING_SLIGHT_TURN.ordinal()] = 64;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_TURN_USING_TURN.ordinal()] = 65;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_UTURN_USING_UTURN.ordinal()] = 66;
        } catch (NoSuchFieldError e) {}
        try {
            // As at 46 and 47, the _USING_UTURN variant (66) precedes the plain
            // DRAW_LANE_STRAIGHT_OR_UTURN (67), and the _USING_STRAIGHT variant follows at 68.
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_UTURN.ordinal()] = 67;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_UTURN_USING_STRAIGHT.ordinal()] = 68;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_SHARP_TURN_USING_SHARP_TURN.ordinal()] = 69;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_UTURN_USING_UTURN.ordinal()] = 70;
        } catch (NoSuchFieldError e) {}
        try {
            // The final group, 71 to 73, is the last set written. It is separate from the earlier
            // OPPOSITE_TURN entries, such as 25 to 27 and 57 to 62.
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_TURN.ordinal()] = 71;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_TURN_USING_TURN.ordinal()] = 72;
        } catch (NoSuchFieldError e) {}
        try {
            // 73 is the highest number written, and every value from 1 to 73 is used exactly once.
            // Each named constant thus maps to its own case, and a slot holding 0 differs from all
            // of them. Class initialization finishes only after this last try, and the JVM makes
            // the filled table visible to any thread that then uses the class.
            $SwitchMap$ai$garvevel$navigation$ui$instruction$turnlane$LaneDrawingMethod[LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_TURN_USING_OPPOSITE_TURN.ordinal()] = 73;
        } catch (NoSuchFieldError e) {}
    }
}
