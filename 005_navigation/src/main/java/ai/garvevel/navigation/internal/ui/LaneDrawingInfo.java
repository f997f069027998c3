/*
 * Turns one lane's indication strings, the maneuver string and the driving-side string into three
 * public results: a LaneDrawingMethod, whether the lane is drawn on the left, and an
 * AsymmetricType. The first constructor maps the strings to SingularLaneIndication values, decides
 * which side to draw on, keeps at most three indications, and passes each one, and the maneuver,
 * through TurnClassification.a. It then picks the method from a fixed table keyed by how many
 * distinct classifications the lane has, which ones they are, and the maneuver's classification.
 * Any combination the table does not list falls back to UNKNOWN. The second constructor stores a
 * method and side directly, with no derivation.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.instruction.DrivingSide;
import ai.garvevel.navigation.ui.instruction.TurnClassification;
import ai.garvevel.navigation.ui.instruction.turnlane.AsymmetricType;
import ai.garvevel.navigation.ui.instruction.turnlane.LaneDrawingMethod;
import ai.garvevel.navigation.ui.instruction.turnlane.SingularLaneIndication;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the result in public mutable fields that any caller can overwrite after construction;
 * nothing here recomputes them.
 */
public final class LaneDrawingInfo {

    /**
     * Has no initializer, so it is null until a constructor assigns it. The first constructor
     * never leaves it null because of its final fallback; the second stores whatever it is given.
     */
    public LaneDrawingMethod drawingMethod;
    /**
     * True exactly when the first constructor settles on LEFT as the side to draw on; false is
     * also the result when the lane has no left-side indication at all.
     */
    public boolean drawnOnLeft = false;
    /**
     * Starts as symmetricOff; every path of the first constructor that picks a drawing method also
     * picks an asymmetry, and the fallback sets it to symmetricOff.
     */
    public AsymmetricType asymmetry = AsymmetricType.symmetricOff;

    /**
     * laneIndications is a raw List that is only probed with contains, so any element type is
     * accepted and unmatched elements are ignored. maneuver and drivingSide are compared with
     * String.equals, case-sensitively, so a null for either throws NullPointerException before any
     * field is set.
     */
    public LaneDrawingInfo(List laneIndications, String maneuver, String drivingSide) {

        // Stays null only if the maneuver's indication is null; below, it receives the
        // classification the maneuver's indication is compared with.
        TurnClassification finalTurn = null;

        DrivingSide drivingSideAsDrivingSide;
        // Only the exact lowercase strings "right" and "left" are accepted; "Right" or an empty
        // string reaches the exception below.
        if (drivingSide.equals("right")) {
            drivingSideAsDrivingSide = DrivingSide.RIGHT;
        } else {
            if (drivingSide.equals("left")) {
                drivingSideAsDrivingSide = DrivingSide.LEFT;
            } else {
                // Thrown before any field is assigned, so no partly built instance escapes.
                throw new IllegalArgumentException("Unknown driving side");
            }
        }

        // This starting value is replaced in every branch of the chain below, so it never reaches
        // the later steps.
        SingularLaneIndication maneuverAsIndication = SingularLaneIndication.SHARP_RIGHT;

        // Seven exact strings are recognised; the chain tests them in this order, but since they
        // are distinct only one can match.
        if (maneuver.equals("left")) {
            maneuverAsIndication = SingularLaneIndication.LEFT;
        } else {
            if (maneuver.equals("sharp right")) {
                maneuverAsIndication = SingularLaneIndication.SHARP_RIGHT;
            } else {
                if (maneuver.equals("sharp left")) {
                    maneuverAsIndication = SingularLaneIndication.SHARP_LEFT;
                } else {
                    if (maneuver.equals("right")) {
                        maneuverAsIndication = SingularLaneIndication.RIGHT;
                    } else {
                        if (maneuver.equals("slight right")) {
                            maneuverAsIndication = SingularLaneIndication.SLIGHT_RIGHT;
                        } else {
                            if (maneuver.equals("slight left")) {
                                maneuverAsIndication = SingularLaneIndication.SLIGHT_LEFT;
                            } else {
                                if (maneuver.equals("uturn")) {
                                    maneuverAsIndication = SingularLaneIndication.U_TURN;
                                } else {
                                    // Any maneuver other than the seven above, including
                                    // "straight", an empty string or a misspelling, is treated as
                                    // STRAIGHT_AHEAD.
                                    maneuverAsIndication = SingularLaneIndication.STRAIGHT_AHEAD;
                                }
                            }
                        }
                    }
                }
            }
        }
        // The order of this list comes from the fixed order of the checks below, not from the
        // order of laneIndications. That order matters when more than three are present and the
        // list is cut to its first three.
        List<SingularLaneIndication> all = new ArrayList<>();

        // Each string is tested once, so duplicates in laneIndications add only one entry and the
        // list never holds the same indication twice.
        if (laneIndications.contains("straight")) {
            all.add(SingularLaneIndication.STRAIGHT_AHEAD);
        }

        if (laneIndications.contains("sharp left")) {
            all.add(SingularLaneIndication.SHARP_LEFT);
        }

        if (laneIndications.contains("slight left")) {
            all.add(SingularLaneIndication.SLIGHT_LEFT);
        }

        if (laneIndications.contains("slight right")) {
            all.add(SingularLaneIndication.SLIGHT_RIGHT);
        }

        if (laneIndications.contains("sharp right")) {
            all.add(SingularLaneIndication.SHARP_RIGHT);
        }

        // Because "left" and "right" are tested after the sharp and slight forms, a lane with all
        // eight strings lists them as STRAIGHT_AHEAD, SHARP_LEFT, SLIGHT_LEFT, SLIGHT_RIGHT,
        // SHARP_RIGHT, LEFT, RIGHT, U_TURN.
        if (laneIndications.contains("left")) {
            all.add(SingularLaneIndication.LEFT);
        }

        if (laneIndications.contains("right")) {
            all.add(SingularLaneIndication.RIGHT);
        }

        // U_TURN is always added last, so in a lane with four or more recognised strings it falls
        // outside the first three unless the maneuver puts it back.
        if (laneIndications.contains("uturn")) {
            all.add(SingularLaneIndication.U_TURN);
        }
        // The set is only used for membership tests and as the source of the two EnumSet copies;
        // the list stays the ordered source for drawing.
        Set<SingularLaneIndication> allSet = new HashSet<SingularLaneIndication>(all);
        // EnumSet.copyOf on a plain HashSet throws IllegalArgumentException when the set is empty,
        // so a lane whose list holds none of the eight recognised strings starts from an empty
        // set; it ends up with the UNKNOWN drawing method.
        Set<SingularLaneIndication> leftIndications = allSet.isEmpty()
                ? EnumSet.noneOf(SingularLaneIndication.class) : EnumSet.copyOf(allSet);
        // The copy is filtered in place, so allSet itself keeps every indication for the U-turn
        // test on the next line.
        leftIndications.retainAll(SingularLaneIndication.LEFTS);
        // && binds tighter than ||, so this reads as: some left-group indication, or a U-turn
        // while driving on the right. A U-turn therefore counts on the left side for right-hand
        // traffic.
        boolean hasLeft = !leftIndications.isEmpty() || allSet.contains(SingularLaneIndication.U_TURN) && drivingSideAsDrivingSide == DrivingSide.RIGHT;
        Set<SingularLaneIndication> rightIndications = allSet.isEmpty()
                ? EnumSet.noneOf(SingularLaneIndication.class) : EnumSet.copyOf(allSet);
        rightIndications.retainAll(SingularLaneIndication.RIGHTS);
        // Mirror of the left test: a U-turn counts on the right side only for left-hand traffic.
        boolean hasRight = !rightIndications.isEmpty() || allSet.contains(SingularLaneIndication.U_TURN) && drivingSideAsDrivingSide == DrivingSide.LEFT;

        DrivingSide assumeDrivingSide;
        // When indications exist on both sides, only the maneuver decides. Exactly "left", or
        // "uturn" with right-hand driving, selects LEFT. For example, lane ["left","right"] with
        // maneuver "sharp left" selects RIGHT.
        if (hasLeft && hasRight) {
            // && binds tighter than ||, so "left" selects LEFT regardless of the driving side.
            if (maneuver.equals("left") || maneuver.equals("uturn") && drivingSideAsDrivingSide == DrivingSide.RIGHT) {
                assumeDrivingSide = DrivingSide.LEFT;
            } else {
                assumeDrivingSide = DrivingSide.RIGHT;
            }
        } else if (hasLeft) {
            assumeDrivingSide = DrivingSide.LEFT;
        } else {
            assumeDrivingSide = DrivingSide.RIGHT;
        }

        // Set before the drawing method is chosen and never changed afterwards, so it holds even
        // when the method ends up UNKNOWN.
        this.drawnOnLeft = assumeDrivingSide == DrivingSide.LEFT;

        // At most three indications are drawn; the maneuver's own indication takes the last slot if missing.
        List<SingularLaneIndication> used = all;
        // Lists of three or fewer are used unchanged, even when the maneuver's indication is not
        // among them.
        if (all.size() > 3) {
            // subList returns a view backed by all, so set below writes through to all as well;
            // nothing later reads all directly.
            used = all.subList(0, 3);
            if (maneuverAsIndication != null && !used.contains(maneuverAsIndication)) {
                // Example: lane ["left","right","straight","uturn"] with maneuver "uturn" gives
                // all = [STRAIGHT_AHEAD, LEFT, RIGHT, U_TURN]. The cut gives [STRAIGHT_AHEAD,
                // LEFT, RIGHT], and since U_TURN is missing, slot 2 becomes U_TURN, giving
                // [STRAIGHT_AHEAD, LEFT, U_TURN].
                used.set(2, maneuverAsIndication);
            }
        }

        // A set, so indications whose TurnClassification.a results are equal count once; its size
        // can be smaller than used.size().
        Set<TurnClassification> usedAsTransitions = new HashSet<>();

        for (SingularLaneIndication indication : used) {
            // Each call gets both the side chosen above and the real driving side. Since used
            // holds at most three entries, the set ends with zero to three members.
            usedAsTransitions.add(TurnClassification.a(indication, assumeDrivingSide, drivingSideAsDrivingSide));
        }

        if (maneuverAsIndication != null) {
            // The maneuver's indication need not be among the lane's indications, so finalTurn may
            // match none of the classifications collected above. It only selects the USING variant
            // and the asymmetry below.
            finalTurn = TurnClassification.a(maneuverAsIndication, assumeDrivingSide, drivingSideAsDrivingSide);
        }

        // Dispatch on the number of distinct classifications: one, two or three. Zero, which
        // happens when no recognised string was found, matches no branch and ends at the UNKNOWN
        // fallback.
        if (usedAsTransitions.size() == 1) {
            TurnClassification turnNo = usedAsTransitions.iterator().next();
            AsymmetricType symmetricOn;
            LaneDrawingMethod straight;
            // Each single-classification case follows one pattern: if finalTurn equals the lane's
            // classification, pick the USING variant with an "on" asymmetry; otherwise pick the
            // plain variant with an "off" one. Straight-ahead uses the symmetric pair of values,
            // the turns use the asymmetric pair.
            if (turnNo == TurnClassification.STRAIGHT_AHEAD) {
                if (finalTurn == TurnClassification.STRAIGHT_AHEAD) {
                    symmetricOn = AsymmetricType.symmetricOn;
                } else {
                    symmetricOn = AsymmetricType.symmetricOff;
                }

                this.asymmetry = symmetricOn;
                if (finalTurn == TurnClassification.STRAIGHT_AHEAD) {
                    straight = LaneDrawingMethod.DRAW_LANE_STRAIGHT_USING_STRAIGHT;
                } else {
                    straight = LaneDrawingMethod.DRAW_LANE_STRAIGHT;
                }

                this.drawingMethod = straight;
            } else if (turnNo == TurnClassification.SLIGHT_TURN) {
                if (finalTurn == TurnClassification.SLIGHT_TURN) {
                    this.asymmetry = AsymmetricType.asymmetricOn;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_SLIGHT_TURN_USING_SLIGHT_TURN;
                } else if (finalTurn == TurnClassification.TURN) {
                    this.asymmetry = AsymmetricType.asymmetricOn;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_TURN_USING_TURN;
                } else {
                    this.asymmetry = AsymmetricType.asymmetricOff;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_SLIGHT_TURN;
                }
            } else if (turnNo == TurnClassification.TURN) {
                // asymmetricOn is set first and stays for both USING outcomes; only the plain
                // DRAW_LANE_TURN path below turns it off.
                this.asymmetry = AsymmetricType.asymmetricOn;
                // finalTurn OPPOSITE_U_TURN is grouped with TURN here, so it also yields
                // DRAW_LANE_TURN_USING_TURN.
                if (finalTurn != TurnClassification.TURN && finalTurn != TurnClassification.OPPOSITE_U_TURN) {
                    if (finalTurn == TurnClassification.SLIGHT_TURN) {
                        this.drawingMethod = LaneDrawingMethod.DRAW_LANE_SLIGHT_TURN_USING_SLIGHT_TURN;
                    } else {
                        this.drawingMethod = LaneDrawingMethod.DRAW_LANE_TURN;
                        this.asymmetry = AsymmetricType.asymmetricOff;
                    }
                } else {
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_TURN_USING_TURN;
                }
            } else if (turnNo == TurnClassification.SHARP_TURN) {
                // Same pattern as the straight case, using the asymmetric values.
                if (finalTurn == TurnClassification.SHARP_TURN) {
                    symmetricOn = AsymmetricType.asymmetricOn;
                } else {
                    symmetricOn = AsymmetricType.asymmetricOff;
                }

                this.asymmetry = symmetricOn;
                if (finalTurn == TurnClassification.SHARP_TURN) {
                    straight = LaneDrawingMethod.DRAW_LANE_SHARP_TURN_USING_SHARP_TURN;
                } else {
                    straight = LaneDrawingMethod.DRAW_LANE_SHARP_TURN;
                }

                this.drawingMethod = straight;
            } else if (turnNo == TurnClassification.U_TURN) {
                if (finalTurn == TurnClassification.U_TURN) {
                    symmetricOn = AsymmetricType.asymmetricOn;
                } else {
                    symmetricOn = AsymmetricType.asymmetricOff;
                }

                this.asymmetry = symmetricOn;
                if (finalTurn == TurnClassification.U_TURN) {
                    straight = LaneDrawingMethod.DRAW_LANE_UTURN_USING_UTURN;
                } else {
                    straight = LaneDrawingMethod.DRAW_LANE_UTURN;
                }

                this.drawingMethod = straight;
            }
        } else if (usedAsTransitions.size() == 2) {
            // asymmetricMixed is set first and kept for all three USING outcomes; only the plain
            // fallback turns it off.
            if (usedAsTransitions.contains(TurnClassification.STRAIGHT_AHEAD) && usedAsTransitions.contains(TurnClassification.SLIGHT_TURN)) {
                this.asymmetry = AsymmetricType.asymmetricMixed;
                if (finalTurn == TurnClassification.STRAIGHT_AHEAD) {
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_SLIGHT_TURN_USING_STRAIGHT;
                } else if (finalTurn == TurnClassification.SLIGHT_TURN) {
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_SLIGHT_TURN_USING_SLIGHT_TURN;
                } else if (finalTurn == TurnClassification.TURN) {
                    // finalTurn TURN is not in this pair, but it borrows the straight-or-turn
                    // USING method instead of the plain one.
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_TURN_USING_TURN;
                } else {
                    // Reached for any other finalTurn, including null, so the lane is drawn with
                    // no arrow marked as used.
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_SLIGHT_TURN;
                    this.asymmetry = AsymmetricType.asymmetricOff;
                }
            } else if (usedAsTransitions.contains(TurnClassification.STRAIGHT_AHEAD) && usedAsTransitions.contains(TurnClassification.TURN)) {
                this.asymmetry = AsymmetricType.asymmetricMixed;
                if (finalTurn == TurnClassification.STRAIGHT_AHEAD) {
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_TURN_USING_STRAIGHT;
                } else if (finalTurn == TurnClassification.TURN) {
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_TURN_USING_TURN;
                } else if (finalTurn == TurnClassification.SLIGHT_TURN) {
                    // The reverse borrowing of the pair above: a SLIGHT_TURN maneuver on a
                    // straight-or-turn lane draws the straight-or-slight-turn USING method.
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_SLIGHT_TURN_USING_SLIGHT_TURN;
                } else {
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_TURN;
                    this.asymmetry = AsymmetricType.asymmetricOff;
                }
            } else if (usedAsTransitions.contains(TurnClassification.STRAIGHT_AHEAD) && usedAsTransitions.contains(TurnClassification.SHARP_TURN)) {
                // From this pair on, each case sets the asymmetry inside its own branch:
                // asymmetricMixed when finalTurn equals either member, otherwise asymmetricOff
                // with the plain method.
                if (finalTurn == TurnClassification.STRAIGHT_AHEAD) {
                    this.asymmetry = AsymmetricType.asymmetricMixed;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_SHARP_TURN_USING_STRAIGHT;
                } else if (finalTurn == TurnClassification.SHARP_TURN) {
                    this.asymmetry = AsymmetricType.asymmetricMixed;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_SHARP_TURN_USING_SHARP_TURN;
                } else {
                    this.asymmetry = AsymmetricType.asymmetricOff;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_SHARP_TURN;
                }
            } else if (usedAsTransitions.contains(TurnClassification.STRAIGHT_AHEAD) && usedAsTransitions.contains(TurnClassification.U_TURN)) {
                if (finalTurn == TurnClassification.STRAIGHT_AHEAD) {
                    this.asymmetry = AsymmetricType.asymmetricMixed;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_UTURN_USING_STRAIGHT;
                } else if (finalTurn == TurnClassification.U_TURN) {
                    this.asymmetry = AsymmetricType.asymmetricMixed;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_UTURN_USING_UTURN;
                } else {
                    this.asymmetry = AsymmetricType.asymmetricOff;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_UTURN;
                }
            } else if (usedAsTransitions.contains(TurnClassification.SLIGHT_TURN) && usedAsTransitions.contains(TurnClassification.TURN)) {
                if (finalTurn == TurnClassification.SLIGHT_TURN) {
                    this.asymmetry = AsymmetricType.asymmetricMixed;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_SLIGHT_TURN_OR_TURN_USING_SLIGHT_TURN;
                } else if (finalTurn == TurnClassification.TURN) {
                    this.asymmetry = AsymmetricType.asymmetricMixed;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_SLIGHT_TURN_OR_TURN_USING_TURN;
                } else {
                    this.asymmetry = AsymmetricType.asymmetricOff;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_SLIGHT_TURN_OR_TURN;
                }
            } else if (usedAsTransitions.contains(TurnClassification.SLIGHT_TURN) && usedAsTransitions.contains(TurnClassification.SHARP_TURN)) {
                if (finalTurn == TurnClassification.SLIGHT_TURN) {
                    this.asymmetry = AsymmetricType.asymmetricMixed;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_SLIGHT_TURN_OR_SHARP_TURN_USING_SLIGHT_TURN;
                } else if (finalTurn == TurnClassification.SHARP_TURN) {
                    this.asymmetry = AsymmetricType.asymmetricMixed;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_SLIGHT_TURN_OR_SHARP_TURN_USING_SHARP_TURN;
                } else {
                    this.asymmetry = AsymmetricType.asymmetricOff;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_SLIGHT_TURN_OR_SHARP_TURN;
                }
            } else if (usedAsTransitions.contains(TurnClassification.SLIGHT_TURN) && usedAsTransitions.contains(TurnClassification.U_TURN)) {
                if (finalTurn == TurnClassification.SLIGHT_TURN) {
                    this.asymmetry = AsymmetricType.asymmetricMixed;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_SLIGHT_TURN_OR_UTURN_USING_SLIGHT_TURN;
                } else if (finalTurn == TurnClassification.U_TURN) {
                    this.asymmetry = AsymmetricType.asymmetricMixed;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_SLIGHT_TURN_OR_UTURN_USING_UTURN;
                } else {
                    this.asymmetry = AsymmetricType.asymmetricOff;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_SLIGHT_TURN_OR_UTURN;
                }
            } else if (usedAsTransitions.contains(TurnClassification.TURN) && usedAsTransitions.contains(TurnClassification.SHARP_TURN)) {
                if (finalTurn == TurnClassification.TURN) {
                    this.asymmetry = AsymmetricType.asymmetricMixed;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_TURN_OR_SHARP_TURN_USING_TURN;
                } else if (finalTurn == TurnClassification.SHARP_TURN) {
                    this.asymmetry = AsymmetricType.asymmetricMixed;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_TURN_OR_SHARP_TURN_USING_SHARP_TURN;
                } else {
                    this.asymmetry = AsymmetricType.asymmetricOff;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_TURN_OR_SHARP_TURN;
                }
            } else if (usedAsTransitions.contains(TurnClassification.TURN) && usedAsTransitions.contains(TurnClassification.U_TURN)) {
                if (finalTurn == TurnClassification.TURN) {
                    this.asymmetry = AsymmetricType.asymmetricMixed;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_TURN_OR_UTURN_USING_TURN;
                } else if (finalTurn == TurnClassification.U_TURN) {
                    this.asymmetry = AsymmetricType.asymmetricMixed;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_TURN_OR_UTURN_USING_UTURN;
                } else {
                    this.asymmetry = AsymmetricType.asymmetricOff;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_TURN_OR_UTURN;
                }
            } else if (usedAsTransitions.contains(TurnClassification.OPPOSITE_TURN) && usedAsTransitions.contains(TurnClassification.SLIGHT_TURN)) {
                if (finalTurn == TurnClassification.SLIGHT_TURN) {
                    this.asymmetry = AsymmetricType.asymmetricMixed;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_SLIGHT_TURN_USING_SLIGHT_TURN;
                } else if (finalTurn == TurnClassification.OPPOSITE_TURN) {
                    this.asymmetry = AsymmetricType.asymmetricMixed;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_SLIGHT_TURN_USING_OPPOSITE_TURN;
                } else {
                    this.asymmetry = AsymmetricType.asymmetricOff;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_SLIGHT_TURN;
                }
            } else if (usedAsTransitions.contains(TurnClassification.OPPOSITE_SLIGHT_TURN) && usedAsTransitions.contains(TurnClassification.TURN)) {
                this.asymmetry = AsymmetricType.asymmetricMixed;
                if (finalTurn == TurnClassification.TURN) {
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_TURN_USING_TURN;
                } else if (finalTurn == TurnClassification.OPPOSITE_SLIGHT_TURN) {
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_TURN_USING_OPPOSITE_SLIGHT_TURN;
                } else {
                    this.asymmetry = AsymmetricType.asymmetricOff;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_TURN;
                }
            } else if (usedAsTransitions.contains(TurnClassification.OPPOSITE_SLIGHT_TURN) && usedAsTransitions.contains(TurnClassification.SLIGHT_TURN)) {
                if (finalTurn == TurnClassification.SLIGHT_TURN) {
                    this.asymmetry = AsymmetricType.asymmetricMixed;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_SLIGHT_TURN_USING_SLIGHT_TURN;
                } else if (finalTurn == TurnClassification.OPPOSITE_SLIGHT_TURN) {
                    this.asymmetry = AsymmetricType.asymmetricMixed;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_SLIGHT_TURN_USING_OPPOSITE_SLIGHT_TURN;
                } else {
                    this.asymmetry = AsymmetricType.asymmetricOff;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_SLIGHT_TURN;
                }
            } else if (usedAsTransitions.contains(TurnClassification.OPPOSITE_TURN) && usedAsTransitions.contains(TurnClassification.TURN)) {
                if (finalTurn == TurnClassification.TURN) {
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_TURN_USING_TURN;
                    this.asymmetry = AsymmetricType.asymmetricMixed;
                } else if (finalTurn == TurnClassification.OPPOSITE_TURN) {
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_TURN_USING_OPPOSITE_TURN;
                    this.asymmetry = AsymmetricType.asymmetricMixed;
                } else {
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_TURN;
                    this.asymmetry = AsymmetricType.asymmetricOff;
                }
            }
        } else if (usedAsTransitions.size() == 3) {
            // Example: lane ["straight","slight right","right"] whose three indications classify
            // as STRAIGHT_AHEAD, SLIGHT_TURN and TURN. With finalTurn TURN it draws
            // DRAW_LANE_STRAIGHT_OR_SLIGHT_TURN_OR_TURN_USING_TURN with asymmetricMixed.
            if (usedAsTransitions.contains(TurnClassification.STRAIGHT_AHEAD) && usedAsTransitions.contains(TurnClassification.SLIGHT_TURN) && usedAsTransitions.contains(TurnClassification.TURN)) {
                this.asymmetry = AsymmetricType.asymmetricMixed;
                if (finalTurn == TurnClassification.STRAIGHT_AHEAD) {
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_SLIGHT_TURN_OR_TURN_USING_STRAIGHT;
                } else if (finalTurn == TurnClassification.SLIGHT_TURN) {
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_SLIGHT_TURN_OR_TURN_USING_SLIGHT_TURN;
                } else if (finalTurn == TurnClassification.TURN) {
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_SLIGHT_TURN_OR_TURN_USING_TURN;
                } else {
                    this.asymmetry = AsymmetricType.asymmetricOff;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_STRAIGHT_OR_SLIGHT_TURN_OR_TURN;
                }
            } else if (usedAsTransitions.contains(TurnClassification.OPPOSITE_TURN) && usedAsTransitions.contains(TurnClassification.STRAIGHT_AHEAD) && usedAsTransitions.contains(TurnClassification.SLIGHT_TURN)) {
                this.asymmetry = AsymmetricType.asymmetricMixed;
                if (finalTurn == TurnClassification.STRAIGHT_AHEAD) {
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_STRAIGHT_OR_SLIGHT_TURN_USING_STRAIGHT;
                } else if (finalTurn == TurnClassification.SLIGHT_TURN) {
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_STRAIGHT_OR_SLIGHT_TURN_USING_SLIGHT_TURN;
                } else if (finalTurn == TurnClassification.OPPOSITE_TURN) {
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_STRAIGHT_OR_SLIGHT_TURN_USING_OPPOSITE_TURN;
                } else {
                    this.asymmetry = AsymmetricType.asymmetricOff;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_STRAIGHT_OR_SLIGHT_TURN;
                }
            } else if (usedAsTransitions.contains(TurnClassification.OPPOSITE_SLIGHT_TURN) && usedAsTransitions.contains(TurnClassification.STRAIGHT_AHEAD) && usedAsTransitions.contains(TurnClassification.TURN)) {
                this.asymmetry = AsymmetricType.asymmetricMixed;
                if (finalTurn == TurnClassification.STRAIGHT_AHEAD) {
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_STRAIGHT_OR_TURN_USING_STRAIGHT;
                } else if (finalTurn == TurnClassification.OPPOSITE_SLIGHT_TURN) {
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_STRAIGHT_OR_TURN_USING_OPPOSITE_SLIGHT_TURN;
                } else if (finalTurn == TurnClassification.TURN) {
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_STRAIGHT_OR_TURN_USING_TURN;
                } else {
                    this.asymmetry = AsymmetricType.asymmetricOff;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_STRAIGHT_OR_TURN;
                }
            } else if (usedAsTransitions.contains(TurnClassification.OPPOSITE_SLIGHT_TURN) && usedAsTransitions.contains(TurnClassification.STRAIGHT_AHEAD) && usedAsTransitions.contains(TurnClassification.SLIGHT_TURN)) {
                this.asymmetry = AsymmetricType.asymmetricMixed;
                if (finalTurn == TurnClassification.STRAIGHT_AHEAD) {
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_STRAIGHT_OR_SLIGHT_TURN_USING_STRAIGHT;
                } else if (finalTurn == TurnClassification.OPPOSITE_SLIGHT_TURN) {
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_STRAIGHT_OR_SLIGHT_TURN_USING_OPPOSITE_SLIGHT_TURN;
                } else if (finalTurn == TurnClassification.SLIGHT_TURN) {
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_STRAIGHT_OR_SLIGHT_TURN_USING_SLIGHT_TURN;
                } else {
                    this.asymmetry = AsymmetricType.asymmetricOff;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_SLIGHT_TURN_OR_STRAIGHT_OR_SLIGHT_TURN;
                }
            } else if (usedAsTransitions.contains(TurnClassification.OPPOSITE_TURN) && usedAsTransitions.contains(TurnClassification.STRAIGHT_AHEAD) && usedAsTransitions.contains(TurnClassification.TURN)) {
                this.asymmetry = AsymmetricType.asymmetricMixed;
                if (finalTurn == TurnClassification.STRAIGHT_AHEAD) {
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_STRAIGHT_OR_TURN_USING_STRAIGHT;
                } else if (finalTurn == TurnClassification.TURN) {
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_STRAIGHT_OR_TURN_USING_TURN;
                } else if (finalTurn == TurnClassification.OPPOSITE_TURN) {
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_STRAIGHT_OR_TURN_USING_OPPOSITE_TURN;
                } else {
                    this.asymmetry = AsymmetricType.asymmetricOff;
                    this.drawingMethod = LaneDrawingMethod.DRAW_LANE_OPPOSITE_TURN_OR_STRAIGHT_OR_TURN;
                }
            }
        }

        // Catches every path that assigned no method: empty lanes, single classifications, pairs
        // or triples missing from the table. After this step an instance built by this constructor
        // always has a non-null drawingMethod.
        if (this.drawingMethod == null) {
            this.drawingMethod = LaneDrawingMethod.UNKNOWN;
            this.asymmetry = AsymmetricType.asymmetricOff;
        }

    }

    /**
     * Stores both values as given with no check, so a null method stays null here, unlike with the
     * first constructor.
     */
    public LaneDrawingInfo(LaneDrawingMethod drawingMethod, boolean drawnOnLeft) {
        this.drawingMethod = drawingMethod;
        this.drawnOnLeft = drawnOnLeft;
        // Always asymmetricMixed, whatever method is passed in.
        this.asymmetry = AsymmetricType.asymmetricMixed;
    }
}
