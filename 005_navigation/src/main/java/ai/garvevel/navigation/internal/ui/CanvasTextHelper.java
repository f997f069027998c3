package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.instruction.maneuver.ManeuversStyleKit.ResizingBehavior;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Drawing helpers of the maneuver icons and route markers: frame fitting, a generic maneuver arrow,
 * the U-turn arrow, the arrival flag, round markers and numbers. Sizes are in pixels of the target
 * area; shared paints make drawing single-threaded.
 */
public abstract class CanvasTextHelper {

    private static final Paint STROKE = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint FILL = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint TEXT = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final int MARKER_START = Color.rgb(30, 160, 80);
    private static final int MARKER_END = Color.rgb(215, 40, 40);
    private static final int MARKER_WAYPOINT = Color.rgb(30, 102, 245);
    private static final int DOT = Color.rgb(31, 41, 55);

    /**
     * Fits {@code rect} into {@code target} as the behaviour says (AspectFit keeps the aspect and
     * fits inside, AspectFill covers, Stretch fills, Center keeps the size), centred, and writes the
     * result into {@code result}.
     */
    public static void fitRect(ResizingBehavior behavior, RectF rect, RectF target, RectF result) {
        fit(behavior == null ? null : behavior.name(), rect, target, result);
    }

    /**
     * Same as {@link #fitRect}.
     */
    public static void fitInto(ResizingBehavior behavior, RectF rect, RectF target, RectF result) {
        fit(behavior == null ? null : behavior.name(), rect, target, result);
    }

    /**
     * Same as {@link #fitRect}.
     */
    public static void applyResizingBehavior(ResizingBehavior behavior, RectF rect, RectF target, RectF result) {
        fit(behavior == null ? null : behavior.name(), rect, target, result);
    }

    static void fit(String behavior, RectF rect, RectF target, RectF result) {
        if (target == null || rect.equals(target) || rect.width() == 0 || rect.height() == 0) {
            result.set(rect);
            return;
        }
        if ("Stretch".equals(behavior)) {
            result.set(target);
            return;
        }
        float xRatio = Math.abs(target.width() / rect.width());
        float yRatio = Math.abs(target.height() / rect.height());
        float scale;
        if ("AspectFill".equals(behavior)) {
            scale = Math.max(xRatio, yRatio);
        } else if ("Center".equals(behavior)) {
            scale = 1f;
        } else {
            scale = Math.min(xRatio, yRatio);
        }
        float halfWidth = Math.abs(rect.width() * scale) / 2f;
        float halfHeight = Math.abs(rect.height() * scale) / 2f;
        result.set(target.centerX() - halfWidth, target.centerY() - halfHeight,
                target.centerX() + halfWidth, target.centerY() + halfHeight);
    }

    /**
     * A maneuver arrow in an area of {@code size}: a stem rising from the bottom centre, then a limb
     * turned by {@code angle} degrees (clockwise, 0 = straight on) ending in a head, in
     * {@code primaryColor}; the road straight on is drawn faintly in {@code secondaryColor} when the
     * arrow turns.
     */
    public static void draw(Canvas canvas, int primaryColor, int secondaryColor, PointF size, float angle) {
        float side = Math.min(size.x, size.y);
        if (side <= 0) {
            return;
        }
        float cx = size.x / 2f;
        float cy = size.y / 2f;
        float bottom = cy + side * 0.42f;
        float pivotY = cy + side * 0.08f;
        float length = side * 0.34f;
        stroke(side, secondaryColor);
        if (Math.abs(angle) > 1f) {
            canvas.drawLine(cx, pivotY, cx, cy - side * 0.3f, STROKE);
        }
        stroke(side, primaryColor);
        double radians = Math.toRadians(angle);
        float endX = cx + (float) (Math.sin(radians) * length);
        float endY = pivotY - (float) (Math.cos(radians) * length);
        Path path = new Path();
        path.moveTo(cx, bottom);
        path.lineTo(cx, pivotY);
        path.lineTo(endX, endY);
        canvas.drawPath(path, STROKE);
        head(canvas, endX, endY, angle, side, primaryColor);
    }

    /**
     * A U-turn arrow in an area of {@code size}: up, round to the left, and down.
     */
    public static void draw(Canvas canvas, int color, PointF size) {
        float side = Math.min(size.x, size.y);
        if (side <= 0) {
            return;
        }
        float cx = size.x / 2f + side * 0.14f;
        float cy = size.y / 2f;
        float radius = side * 0.16f;
        float top = cy - side * 0.12f;
        stroke(side, color);
        Path path = new Path();
        path.moveTo(cx, cy + side * 0.42f);
        path.lineTo(cx, top);
        path.arcTo(new RectF(cx - 2 * radius, top - radius, cx, top + radius), 0f, -180f);
        float endX = cx - 2 * radius;
        float endY = top + side * 0.14f;
        path.lineTo(endX, endY);
        canvas.drawPath(path, STROKE);
        head(canvas, endX, endY, 180f, side, color);
    }

    /**
     * The arrival flag in an area of {@code size}: a pole with a flag on its upper half.
     */
    public static void drawDefaultIcon(Canvas canvas, int color, PointF size) {
        float side = Math.min(size.x, size.y);
        if (side <= 0) {
            return;
        }
        float poleX = size.x / 2f - side * 0.2f;
        float top = size.y / 2f - side * 0.4f;
        stroke(side, color);
        canvas.drawLine(poleX, top, poleX, size.y / 2f + side * 0.42f, STROKE);
        FILL.setColor(color);
        Path flag = new Path();
        flag.moveTo(poleX, top);
        flag.lineTo(poleX + side * 0.5f, top + side * 0.18f);
        flag.lineTo(poleX, top + side * 0.36f);
        flag.close();
        canvas.drawPath(flag, FILL);
    }

    /**
     * A round dot {@code size} pixels across at {@code center}.
     */
    public static void drawIcon(Canvas canvas, int size, PointF center) {
        circle(canvas, DOT, size, center);
    }

    /**
     * The green origin marker, {@code side} pixels across, at {@code anchor}.
     */
    public static void drawStartMarker(Canvas canvas, int side, PointF anchor) {
        circle(canvas, MARKER_START, side, anchor);
    }

    /**
     * The red destination marker, {@code side} pixels across, at {@code anchor}.
     */
    public static void drawEndMarker(Canvas canvas, int side, PointF anchor) {
        circle(canvas, MARKER_END, side, anchor);
    }

    /**
     * The blue waypoint marker, {@code side} pixels across, at {@code anchor}.
     */
    public static void drawWaypointMarker(Canvas canvas, int side, PointF anchor) {
        circle(canvas, MARKER_WAYPOINT, side, anchor);
    }

    /**
     * A number centred on {@code position}.
     */
    public static void drawText(Canvas canvas, int number, PointF position) {
        TEXT.setColor(Color.WHITE);
        TEXT.setTextAlign(Paint.Align.CENTER);
        TEXT.setFakeBoldText(true);
        if (TEXT.getTextSize() < 12f) {
            TEXT.setTextSize(24f);
        }
        Paint.FontMetrics metrics = TEXT.getFontMetrics();
        canvas.drawText(String.valueOf(number), position.x, position.y - (metrics.ascent + metrics.descent) / 2f, TEXT);
    }

    private static void stroke(float side, int color) {
        STROKE.setColor(color);
        STROKE.setStyle(Paint.Style.STROKE);
        STROKE.setStrokeWidth(side * 0.12f);
        STROKE.setStrokeJoin(Paint.Join.ROUND);
        STROKE.setStrokeCap(Paint.Cap.BUTT);
    }

    private static void head(Canvas canvas, float endX, float endY, float angle, float side, int color) {
        double radians = Math.toRadians(angle);
        float dirX = (float) Math.sin(radians);
        float dirY = (float) -Math.cos(radians);
        float length = side * 0.26f;
        float half = length * 0.6f;
        float tipX = endX + dirX * length * 0.6f;
        float tipY = endY + dirY * length * 0.6f;
        float baseX = endX - dirX * length * 0.4f;
        float baseY = endY - dirY * length * 0.4f;
        Path head = new Path();
        head.moveTo(tipX, tipY);
        head.lineTo(baseX - dirY * half, baseY + dirX * half);
        head.lineTo(baseX + dirY * half, baseY - dirX * half);
        head.close();
        FILL.setColor(color);
        FILL.setStyle(Paint.Style.FILL);
        canvas.drawPath(head, FILL);
    }

    private static void circle(Canvas canvas, int color, int size, PointF center) {
        FILL.setColor(color);
        FILL.setStyle(Paint.Style.FILL);
        canvas.drawCircle(center.x, center.y, size / 2f, FILL);
    }
}
