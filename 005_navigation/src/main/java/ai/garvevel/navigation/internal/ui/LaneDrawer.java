package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.instruction.turnlane.LanesStyleKit;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws the lane pictures of {@link ai.garvevel.navigation.ui.instruction.turnlane.TurnLaneView}:
 * one arrow per direction the lane allows, all rising from the bottom centre of the view. The
 * direction the route takes is drawn last, in the primary colour. With {@code flip} the picture is
 * mirrored, for lanes drawn on the left. Arrows are sized from the canvas clip (the view's bounds).
 */
public abstract class LaneDrawer {

    /**
     * Directions of a lane arrow, as turning angles (degrees clockwise from straight ahead).
     */
    enum Direction {
        STRAIGHT(0f), SLIGHT(45f), TURN(90f), SHARP(135f), UTURN(180f),
        OPPOSITE_SLIGHT(-45f), OPPOSITE_TURN(-90f);

        final float angle;

        Direction(float angle) {
            this.angle = angle;
        }
    }

    private static final Paint STROKE = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint FILL = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Rect BOUNDS = new Rect();

    /**
     * Fits {@code rect} into {@code target} as the resizing behaviour says and writes the result
     * into {@code result}.
     */
    public static void resizingBehaviorApply(LanesStyleKit.ResizingBehavior behavior, RectF rect, RectF target, RectF result) {
        CanvasTextHelper.fit(behavior == null ? null : behavior.name(), rect, target, result);
    }

    /**
     * Lane allowing a turn, drawn in the frame fitted into the view.
     */
    public static void drawTURN(Canvas canvas, RectF frame, LanesStyleKit.ResizingBehavior behavior, int color, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.TURN, color, flip);
    }

    /**
     * Lane allowing a sharp turn.
     */
    public static void drawSHARPTURN(Canvas canvas, RectF frame, LanesStyleKit.ResizingBehavior behavior, int color, boolean flip) {
        drawArrow(canvas, Direction.SHARP, color, flip);
    }

    /**
     * Lane allowing opposite slight turn or slight turn.
     */
    public static void drawOPPOSITESLIGHTTURNORSLIGHTTURN(Canvas canvas, int color, boolean flip) {
        drawArrow(canvas, Direction.OPPOSITE_SLIGHT, color, flip);
        drawArrow(canvas, Direction.SLIGHT, color, flip);
    }

    /**
     * Lane allowing opposite slight turn or slight turn; the route takes opposite slight turn (primary colour).
     */
    public static void drawOPPOSITESLIGHTTURNORSLIGHTTURNOPPOSITESLIGHTTURN(Canvas canvas, int primaryColor, int secondaryColor, boolean flip) {
        drawArrow(canvas, Direction.SLIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.OPPOSITE_SLIGHT, primaryColor, flip);
    }

    /**
     * Lane allowing opposite slight turn or slight turn; the route takes slight turn (primary colour).
     */
    public static void drawOPPOSITESLIGHTTURNORSLIGHTTURNSLIGHTTURN(Canvas canvas, int primaryColor, int secondaryColor, boolean flip) {
        drawArrow(canvas, Direction.OPPOSITE_SLIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.SLIGHT, primaryColor, flip);
    }

    /**
     * Lane allowing opposite slight turn or straight or slight turn.
     */
    public static void drawOPPOSITESLIGHTTURNORSTRAIGHTORSLIGHTTURN(Canvas canvas, int color, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.OPPOSITE_SLIGHT, color, flip);
        drawArrow(canvas, Direction.STRAIGHT, color, flip);
        drawArrow(canvas, Direction.SLIGHT, color, flip);
    }

    /**
     * Lane allowing opposite slight turn or straight or slight turn; the route takes opposite slight turn (primary colour).
     */
    public static void drawOPPOSITESLIGHTTURNORSTRAIGHTORSLIGHTTURNOPPOSITESLIGHTTURN(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.STRAIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.SLIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.OPPOSITE_SLIGHT, primaryColor, flip);
    }

    /**
     * Lane allowing opposite slight turn or straight or slight turn; the route takes slight turn (primary colour).
     */
    public static void drawOPPOSITESLIGHTTURNORSTRAIGHTORSLIGHTTURNSLIGHTTURN(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.OPPOSITE_SLIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.STRAIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.SLIGHT, primaryColor, flip);
    }

    /**
     * Lane allowing opposite slight turn or straight or slight turn; the route takes straight (primary colour).
     */
    public static void drawOPPOSITESLIGHTTURNORSTRAIGHTORSLIGHTTURNSTRAIGHT(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.OPPOSITE_SLIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.SLIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.STRAIGHT, primaryColor, flip);
    }

    /**
     * Lane allowing opposite slight turn or straight or turn.
     */
    public static void drawOPPOSITESLIGHTTURNORSTRAIGHTORTURN(Canvas canvas, int color, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.OPPOSITE_SLIGHT, color, flip);
        drawArrow(canvas, Direction.STRAIGHT, color, flip);
        drawArrow(canvas, Direction.TURN, color, flip);
    }

    /**
     * Lane allowing opposite slight turn or straight or turn; the route takes opposite slight turn (primary colour).
     */
    public static void drawOPPOSITESLIGHTTURNORSTRAIGHTORTURNOPPOSITESLIGHTTURN(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.STRAIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.TURN, secondaryColor, flip);
        drawArrow(canvas, Direction.OPPOSITE_SLIGHT, primaryColor, flip);
    }

    /**
     * Lane allowing opposite slight turn or straight or turn; the route takes straight (primary colour).
     */
    public static void drawOPPOSITESLIGHTTURNORSTRAIGHTORTURNSTRAIGHT(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.OPPOSITE_SLIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.TURN, secondaryColor, flip);
        drawArrow(canvas, Direction.STRAIGHT, primaryColor, flip);
    }

    /**
     * Lane allowing opposite slight turn or straight or turn; the route takes turn (primary colour).
     */
    public static void drawOPPOSITESLIGHTTURNORSTRAIGHTORTURNTURN(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.OPPOSITE_SLIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.STRAIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.TURN, primaryColor, flip);
    }

    /**
     * Lane allowing opposite slight turn or turn.
     */
    public static void drawOPPOSITESLIGHTTURNORTURN(Canvas canvas, int color, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.OPPOSITE_SLIGHT, color, flip);
        drawArrow(canvas, Direction.TURN, color, flip);
    }

    /**
     * Lane allowing opposite slight turn or turn; the route takes opposite slight turn (primary colour).
     */
    public static void drawOPPOSITESLIGHTTURNORTURNOPPOSITESLIGHTTURN(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.TURN, secondaryColor, flip);
        drawArrow(canvas, Direction.OPPOSITE_SLIGHT, primaryColor, flip);
    }

    /**
     * Lane allowing opposite slight turn or turn; the route takes turn (primary colour).
     */
    public static void drawOPPOSITESLIGHTTURNORTURNTURN(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.OPPOSITE_SLIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.TURN, primaryColor, flip);
    }

    /**
     * Lane allowing opposite turn or slight turn.
     */
    public static void drawOPPOSITETURNORSLIGHTTURN(Canvas canvas, int color, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.OPPOSITE_TURN, color, flip);
        drawArrow(canvas, Direction.SLIGHT, color, flip);
    }

    /**
     * Lane allowing opposite turn or slight turn; the route takes opposite turn (primary colour).
     */
    public static void drawOPPOSITETURNORSLIGHTTURNOPPOSITETURN(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.SLIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.OPPOSITE_TURN, primaryColor, flip);
    }

    /**
     * Lane allowing opposite turn or slight turn; the route takes slight turn (primary colour).
     */
    public static void drawOPPOSITETURNORSLIGHTTURNSLIGHTTURN(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.OPPOSITE_TURN, secondaryColor, flip);
        drawArrow(canvas, Direction.SLIGHT, primaryColor, flip);
    }

    /**
     * Lane allowing opposite turn or straight or slight turn.
     */
    public static void drawOPPOSITETURNORSTRAIGHTORSLIGHTTURN(Canvas canvas, int color, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.OPPOSITE_TURN, color, flip);
        drawArrow(canvas, Direction.STRAIGHT, color, flip);
        drawArrow(canvas, Direction.SLIGHT, color, flip);
    }

    /**
     * Lane allowing opposite turn or straight or slight turn; the route takes opposite turn (primary colour).
     */
    public static void drawOPPOSITETURNORSTRAIGHTORSLIGHTTURNOPPOSITETURN(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.STRAIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.SLIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.OPPOSITE_TURN, primaryColor, flip);
    }

    /**
     * Lane allowing opposite turn or straight or slight turn; the route takes slight turn (primary colour).
     */
    public static void drawOPPOSITETURNORSTRAIGHTORSLIGHTTURNSLIGHTTURN(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.OPPOSITE_TURN, secondaryColor, flip);
        drawArrow(canvas, Direction.STRAIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.SLIGHT, primaryColor, flip);
    }

    /**
     * Lane allowing opposite turn or straight or slight turn; the route takes straight (primary colour).
     */
    public static void drawOPPOSITETURNORSTRAIGHTORSLIGHTTURNSTRAIGHT(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.OPPOSITE_TURN, secondaryColor, flip);
        drawArrow(canvas, Direction.SLIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.STRAIGHT, primaryColor, flip);
    }

    /**
     * Lane allowing opposite turn or straight or turn.
     */
    public static void drawOPPOSITETURNORSTRAIGHTORTURN(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.OPPOSITE_TURN, secondaryColor, flip);
        drawArrow(canvas, Direction.STRAIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.TURN, secondaryColor, flip);
    }

    /**
     * Lane allowing opposite turn or straight or turn; the route takes opposite turn (primary colour).
     */
    public static void drawOPPOSITETURNORSTRAIGHTORTURNOPPOSITETURN(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.STRAIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.TURN, secondaryColor, flip);
        drawArrow(canvas, Direction.OPPOSITE_TURN, primaryColor, flip);
    }

    /**
     * Lane allowing opposite turn or straight or turn; the route takes straight (primary colour).
     */
    public static void drawOPPOSITETURNORSTRAIGHTORTURNSTRAIGHT(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.OPPOSITE_TURN, secondaryColor, flip);
        drawArrow(canvas, Direction.TURN, secondaryColor, flip);
        drawArrow(canvas, Direction.STRAIGHT, primaryColor, flip);
    }

    /**
     * Lane allowing opposite turn or straight or turn; the route takes turn (primary colour).
     */
    public static void drawOPPOSITETURNORSTRAIGHTORTURNTURN(Canvas canvas, int primaryColor, int secondaryColor, boolean flip) {
        drawArrow(canvas, Direction.OPPOSITE_TURN, secondaryColor, flip);
        drawArrow(canvas, Direction.STRAIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.TURN, primaryColor, flip);
    }

    /**
     * Lane allowing slight turn.
     */
    public static void drawSLIGHTTURN(Canvas canvas, int color, boolean flip) {
        drawArrow(canvas, Direction.SLIGHT, color, flip);
    }

    /**
     * Lane allowing slight turn or sharp turn.
     */
    public static void drawSLIGHTTURNORSHARPTURN(Canvas canvas, int color, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.SLIGHT, color, flip);
        drawArrow(canvas, Direction.SHARP, color, flip);
    }

    /**
     * Lane allowing slight turn or sharp turn; the route takes sharp turn (primary colour).
     */
    public static void drawSLIGHTTURNORSHARPTURNSHARPTURN(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.SLIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.SHARP, primaryColor, flip);
    }

    /**
     * Lane allowing slight turn or sharp turn; the route takes slight turn (primary colour).
     */
    public static void drawSLIGHTTURNORSHARPTURNSLIGHTTURN(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.SHARP, secondaryColor, flip);
        drawArrow(canvas, Direction.SLIGHT, primaryColor, flip);
    }

    /**
     * Lane allowing slight turn or turn.
     */
    public static void drawSLIGHTTURNORTURN(Canvas canvas, int color, boolean flip) {
        drawArrow(canvas, Direction.SLIGHT, color, flip);
        drawArrow(canvas, Direction.TURN, color, flip);
    }

    /**
     * Lane allowing slight turn or turn; the route takes slight turn (primary colour).
     */
    public static void drawSLIGHTTURNORTURNSLIGHTTURN(Canvas canvas, int primaryColor, int secondaryColor, boolean flip) {
        drawArrow(canvas, Direction.TURN, secondaryColor, flip);
        drawArrow(canvas, Direction.SLIGHT, primaryColor, flip);
    }

    /**
     * Lane allowing slight turn or turn; the route takes turn (primary colour).
     */
    public static void drawSLIGHTTURNORTURNTURN(Canvas canvas, int primaryColor, int secondaryColor, boolean flip) {
        drawArrow(canvas, Direction.SLIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.TURN, primaryColor, flip);
    }

    /**
     * Lane allowing slight turn or U-turn.
     */
    public static void drawSLIGHTTURNORUTURN(Canvas canvas, int color, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.SLIGHT, color, flip);
        drawArrow(canvas, Direction.UTURN, color, flip);
    }

    /**
     * Lane allowing slight turn or U-turn; the route takes slight turn (primary colour).
     */
    public static void drawSLIGHTTURNORUTURNSLIGHTTURN(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.UTURN, secondaryColor, flip);
        drawArrow(canvas, Direction.SLIGHT, primaryColor, flip);
    }

    /**
     * Lane allowing slight turn or U-turn; the route takes U-turn (primary colour).
     */
    public static void drawSLIGHTTURNORUTURNUTURN(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.SLIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.UTURN, primaryColor, flip);
    }

    /**
     * Lane allowing straight.
     */
    public static void drawSTRAIGHT(Canvas canvas, int color) {
        drawArrow(canvas, Direction.STRAIGHT, color, false);
    }

    /**
     * Lane allowing straight or sharp turn.
     */
    public static void drawSTRAIGHTORSHARPTURN(Canvas canvas, int color, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.STRAIGHT, color, flip);
        drawArrow(canvas, Direction.SHARP, color, flip);
    }

    /**
     * Lane allowing straight or sharp turn; the route takes sharp turn (primary colour).
     */
    public static void drawSTRAIGHTORSHARPTURNSHARPTURN(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.STRAIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.SHARP, primaryColor, flip);
    }

    /**
     * Lane allowing straight or sharp turn; the route takes straight (primary colour).
     */
    public static void drawSTRAIGHTORSHARPTURNSTRAIGHT(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.SHARP, secondaryColor, flip);
        drawArrow(canvas, Direction.STRAIGHT, primaryColor, flip);
    }

    /**
     * Lane allowing straight or slight turn.
     */
    public static void drawSTRAIGHTORSLIGHTTURN(Canvas canvas, int color, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.STRAIGHT, color, flip);
        drawArrow(canvas, Direction.SLIGHT, color, flip);
    }

    /**
     * Lane allowing straight or slight turn or turn.
     */
    public static void drawSTRAIGHTORSLIGHTTURNORTURN(Canvas canvas, int color, boolean flip) {
        drawArrow(canvas, Direction.STRAIGHT, color, flip);
        drawArrow(canvas, Direction.SLIGHT, color, flip);
        drawArrow(canvas, Direction.TURN, color, flip);
    }

    /**
     * Lane allowing straight or slight turn or turn; the route takes slight turn (primary colour).
     */
    public static void drawSTRAIGHTORSLIGHTTURNORTURNSLIGHTTURN(Canvas canvas, int primaryColor, int secondaryColor, boolean flip) {
        drawArrow(canvas, Direction.STRAIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.TURN, secondaryColor, flip);
        drawArrow(canvas, Direction.SLIGHT, primaryColor, flip);
    }

    /**
     * Lane allowing straight or slight turn or turn; the route takes straight (primary colour).
     */
    public static void drawSTRAIGHTORSLIGHTTURNORTURNSTRAIGHT(Canvas canvas, int primaryColor, int secondaryColor, boolean flip) {
        drawArrow(canvas, Direction.SLIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.TURN, secondaryColor, flip);
        drawArrow(canvas, Direction.STRAIGHT, primaryColor, flip);
    }

    /**
     * Lane allowing straight or slight turn or turn; the route takes turn (primary colour).
     */
    public static void drawSTRAIGHTORSLIGHTTURNORTURNTURN(Canvas canvas, int primaryColor, int secondaryColor, boolean flip) {
        drawArrow(canvas, Direction.STRAIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.SLIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.TURN, primaryColor, flip);
    }

    /**
     * Lane allowing straight or slight turn; the route takes slight turn (primary colour).
     */
    public static void drawSTRAIGHTORSLIGHTTURNSLIGHTTURN(Canvas canvas, int primaryColor, int secondaryColor, boolean flip) {
        drawArrow(canvas, Direction.STRAIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.SLIGHT, primaryColor, flip);
    }

    /**
     * Lane allowing straight or slight turn; the route takes straight (primary colour).
     */
    public static void drawSTRAIGHTORSLIGHTTURNSTRAIGHT(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.SLIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.STRAIGHT, primaryColor, flip);
    }

    /**
     * Lane allowing straight or turn.
     */
    public static void drawSTRAIGHTORTURN(Canvas canvas, int color, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.STRAIGHT, color, flip);
        drawArrow(canvas, Direction.TURN, color, flip);
    }

    /**
     * Lane allowing straight or turn or U-turn.
     */
    public static void drawSTRAIGHTORTURNORUTURN(Canvas canvas, int color, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.STRAIGHT, color, flip);
        drawArrow(canvas, Direction.TURN, color, flip);
        drawArrow(canvas, Direction.UTURN, color, flip);
    }

    /**
     * Lane allowing straight or turn or U-turn; the route takes straight (primary colour).
     */
    public static void drawSTRAIGHTORTURNORUTURNSTRAIGHT(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.TURN, secondaryColor, flip);
        drawArrow(canvas, Direction.UTURN, secondaryColor, flip);
        drawArrow(canvas, Direction.STRAIGHT, primaryColor, flip);
    }

    /**
     * Lane allowing straight or turn or U-turn; the route takes turn (primary colour).
     */
    public static void drawSTRAIGHTORTURNORUTURNTURN(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.STRAIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.UTURN, secondaryColor, flip);
        drawArrow(canvas, Direction.TURN, primaryColor, flip);
    }

    /**
     * Lane allowing straight or turn or U-turn; the route takes U-turn (primary colour).
     */
    public static void drawSTRAIGHTORTURNORUTURNUTURN(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.STRAIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.TURN, secondaryColor, flip);
        drawArrow(canvas, Direction.UTURN, primaryColor, flip);
    }

    /**
     * Lane allowing straight or turn; the route takes straight (primary colour).
     */
    public static void drawSTRAIGHTORTURNSTRAIGHT(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.TURN, secondaryColor, flip);
        drawArrow(canvas, Direction.STRAIGHT, primaryColor, flip);
    }

    /**
     * Lane allowing straight or turn; the route takes turn (primary colour).
     */
    public static void drawSTRAIGHTORTURNTURN(Canvas canvas, int primaryColor, int secondaryColor, boolean flip) {
        drawArrow(canvas, Direction.STRAIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.TURN, primaryColor, flip);
    }

    /**
     * Lane allowing straight or U-turn.
     */
    public static void drawSTRAIGHTORUTURN(Canvas canvas, int color, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.STRAIGHT, color, flip);
        drawArrow(canvas, Direction.UTURN, color, flip);
    }

    /**
     * Lane allowing straight or U-turn; the route takes straight (primary colour).
     */
    public static void drawSTRAIGHTORUTURNSTRAIGHT(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.UTURN, secondaryColor, flip);
        drawArrow(canvas, Direction.STRAIGHT, primaryColor, flip);
    }

    /**
     * Lane allowing straight or U-turn; the route takes U-turn (primary colour).
     */
    public static void drawSTRAIGHTORUTURNUTURN(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.STRAIGHT, secondaryColor, flip);
        drawArrow(canvas, Direction.UTURN, primaryColor, flip);
    }

    /**
     * Lane allowing turn or sharp turn.
     */
    public static void drawTURNORSHARPTURN(Canvas canvas, int color, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.TURN, color, flip);
        drawArrow(canvas, Direction.SHARP, color, flip);
    }

    /**
     * Lane allowing turn or sharp turn; the route takes sharp turn (primary colour).
     */
    public static void drawTURNORSHARPTURNSHARPTURN(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.TURN, secondaryColor, flip);
        drawArrow(canvas, Direction.SHARP, primaryColor, flip);
    }

    /**
     * Lane allowing turn or sharp turn; the route takes turn (primary colour).
     */
    public static void drawTURNORSHARPTURNTURN(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.SHARP, secondaryColor, flip);
        drawArrow(canvas, Direction.TURN, primaryColor, flip);
    }

    /**
     * Lane allowing turn or U-turn.
     */
    public static void drawTURNORUTURN(Canvas canvas, int color, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.TURN, color, flip);
        drawArrow(canvas, Direction.UTURN, color, flip);
    }

    /**
     * Lane allowing turn or U-turn; the route takes turn (primary colour).
     */
    public static void drawTURNORUTURNTURN(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.UTURN, secondaryColor, flip);
        drawArrow(canvas, Direction.TURN, primaryColor, flip);
    }

    /**
     * Lane allowing turn or U-turn; the route takes U-turn (primary colour).
     */
    public static void drawTURNORUTURNUTURN(Canvas canvas, int primaryColor, int secondaryColor, PointF viewSize, boolean flip) {
        drawArrow(canvas, Direction.TURN, secondaryColor, flip);
        drawArrow(canvas, Direction.UTURN, primaryColor, flip);
    }

    /**
     * Lane allowing U-turn.
     */
    public static void drawUTURN(Canvas canvas, int color, boolean flip) {
        drawArrow(canvas, Direction.UTURN, color, flip);
    }

    /**
     * One arrow: a stem from the bottom centre to the middle, then a limb turned by the direction's
     * angle, ending in a head. A U-turn limb bends round and points down.
     */
    static void drawArrow(Canvas canvas, Direction direction, int color, boolean flip) {
        canvas.getClipBounds(BOUNDS);
        float size = Math.min(BOUNDS.width(), BOUNDS.height());
        if (size <= 0) {
            return;
        }
        float cx = BOUNDS.exactCenterX();
        float bottom = BOUNDS.exactCenterY() + size * 0.45f;
        float pivotY = BOUNDS.exactCenterY() + size * 0.05f;
        float sign = flip ? -1f : 1f;
        STROKE.setColor(color);
        STROKE.setStyle(Paint.Style.STROKE);
        STROKE.setStrokeWidth(size * 0.1f);
        STROKE.setStrokeCap(Paint.Cap.BUTT);
        FILL.setColor(color);
        FILL.setStyle(Paint.Style.FILL);
        Path path = new Path();
        path.moveTo(cx, bottom);
        float endX;
        float endY;
        float headAngle;
        if (direction == Direction.UTURN) {
            float radius = size * 0.16f;
            float top = pivotY - size * 0.2f;
            path.lineTo(cx, top);
            float otherX = cx - sign * 2 * radius;
            RectF arc = new RectF(Math.min(cx, otherX), top - radius, Math.max(cx, otherX), top + radius);
            path.arcTo(arc, flip ? 180f : 0f, flip ? 180f : -180f);
            endX = otherX;
            endY = top + size * 0.12f;
            path.lineTo(endX, endY);
            headAngle = 180f;
        } else {
            path.lineTo(cx, pivotY);
            double radians = Math.toRadians(direction.angle * sign);
            float length = size * 0.32f;
            endX = cx + (float) (Math.sin(radians) * length);
            endY = pivotY - (float) (Math.cos(radians) * length);
            path.lineTo(endX, endY);
            headAngle = direction.angle * sign;
        }
        canvas.drawPath(path, STROKE);
        // Head: a triangle at the end of the limb, pointing along it.
        float headLength = size * 0.2f;
        double radians = Math.toRadians(headAngle);
        float dirX = (float) Math.sin(radians);
        float dirY = (float) -Math.cos(radians);
        float tipX = endX + dirX * headLength * 0.6f;
        float tipY = endY + dirY * headLength * 0.6f;
        float baseX = endX - dirX * headLength * 0.4f;
        float baseY = endY - dirY * headLength * 0.4f;
        float half = headLength * 0.6f;
        Path head = new Path();
        head.moveTo(tipX, tipY);
        head.lineTo(baseX - dirY * half, baseY + dirX * half);
        head.lineTo(baseX + dirY * half, baseY - dirX * half);
        head.close();
        canvas.drawPath(head, FILL);
    }
}
