/*
 * Draws a fixed vector icon onto a Canvas inside the given area. It draws a straight vertical line
 * in detailColor, then a mainColor curve that leaves the line's lower part and bends up to the
 * right, then a filled mainColor arrowhead pointing up and right. The canvas is mapped onto the
 * crop rectangle left by applyResizingBehavior, then shifted to the area centre plus an x offset
 * and scaled uniformly. Paths, rectangles and the paint are static PathCache fields overwritten on
 * each call, and every save has a matching restore.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.instruction.maneuver.ManeuversStyleKit.ResizingBehavior;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Stack;

public final class TurnIconPainter implements ManeuverRenderer {

    @Override
    public final void draw(Canvas canvas, int mainColor, int detailColor, PointF area, float scale) {
        final RectF defaultFrame = new RectF(0f, 0f, 32f, 32f);
        ResizingBehavior behavior = ResizingBehavior.AspectFit;

        Stack<Matrix> transformStack = new Stack<>();
        transformStack.push(new Matrix());

        Paint paint = PathCache.paint;
        float scaledW = area.x / 2;
        // For a 48 by 48 area, fitScale = min(1.5, 1.5) = 1.5 and the centre is (24, 24).
        float fitScale = Math.min(area.x / 32f, area.y / 32f);
        float scaledH = area.y / 2;

        canvas.save();
        RectF crop = PathCache.cropBounds;
        // crop must be filled by this call before it sets the translate and the crop.width()/32 by
        // crop.height()/32 scale below.
        CanvasTextHelper.applyResizingBehavior(behavior, PathCache.iconBounds, defaultFrame, crop);
        canvas.translate(crop.left, crop.top);
        canvas.scale(crop.width() / 32, crop.height() / 32);
        PathCache.scratchRectA.set(0f, 0f, area.x, area.y);

        canvas.save();
        // The extra 3.38 moves the art right before scaling; with the 48 by 48 area the origin
        // goes to (27.38, 24), and the point (-10.38, 16) lands at (27.38 - 15.57, 24 + 24) =
        // (11.81, 48).
        canvas.translate(scaledW + 3.38f, scaledH);
        transformStack.peek().postTranslate(scaledW + 3.38f, scaledH);
        canvas.scale(fitScale, fitScale);
        transformStack.peek().postScale(fitScale, fitScale);

        RectF strokeRect = PathCache.scratchRectB;
        strokeRect.set(-10.38f, -13f, -10.38f, 16f);

        Path strokePath = PathCache.pathA;
        // Every point here and in the cubic below has x = -10.38, so the stroke stays one vertical
        // line from y = 16 up to y = -13.
        PathUtils.setLine(strokePath, -10.38f, 16f, -10.38f, 7.51f);
        strokePath.cubicTo(-10.38f, 5.7f, -10.38f, -13f, -10.38f, -13f);
        // The shared paint is reset before each shape so no style or color carries over from
        // another drawing.
        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(4f);
        Paint.Join join = Paint.Join.ROUND;

        paint.setStrokeJoin(join);
        paint.setStrokeMiter(10);
        canvas.save();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(detailColor);
        canvas.drawPath(strokePath, paint);
        canvas.restore();

        RectF fillRect = PathCache.scratchRectC;
        fillRect.set(-10.38f, -4.4f, -0.81f, 16f);

        Path fillPath = PathCache.pathB;
        // The curve ends at (-10.38, 16), the bottom of the vertical line, so the two strokes meet
        // there.
        PathUtils.setLine(fillPath, -0.81f, -4.4f, -8.35f, 1.79f);
        fillPath.cubicTo(-9.51f, 3.34f, -10.38f, 5.23f, -10.38f, 7.17f);
        fillPath.lineTo(-10.38f, 16f);
        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(4f);

        paint.setStrokeJoin(join);
        paint.setStrokeMiter(10);
        canvas.save();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(mainColor);
        canvas.drawPath(fillPath, paint);
        canvas.restore();

        RectF mathRect = PathCache.scratchRectD;
        mathRect.set(-5.38f, -12.07f, 8f, 0.99f);
        Path mathPath = PathCache.pathC;
        // The closed outline starts near the upper left and reaches its tip at (8, -12.07), the
        // furthest point up and right in the icon.
        PathUtils.setLine(mathPath, -4.85f, -11.35f, 8f, -12.07f);
        mathPath.lineTo(5.43f, 0.55f);
        mathPath.cubicTo(5.42f, 0.67f, 5.36f, 0.79f, 5.27f, 0.87f);
        mathPath.cubicTo(5.06f, 1.05f, 4.74f, 1.03f, 4.56f, 0.82f);
        mathPath.cubicTo(4.53f, 0.79f, 4.5f, 0.73f, 4.5f, 0.73f);
        mathPath.lineTo(2.12f, -3.49f);
        mathPath.cubicTo(2.11f, -3.54f, 2.08f, -3.58f, 2.05f, -3.62f);
        mathPath.cubicTo(1.87f, -3.82f, 1.37f, -3.69f, 1.17f, -3.52f);
        mathPath.cubicTo(0.9f, -3.28f, -0.91f, -1.71f, -0.91f, -1.71f);
        mathPath.lineTo(-2.23f, -3.23f);
        mathPath.lineTo(-3.54f, -4.74f);
        mathPath.cubicTo(-3.54f, -4.74f, -1.72f, -6.31f, -1.45f, -6.54f);
        mathPath.cubicTo(-1.25f, -6.72f, -1.14f, -7.11f, -1.32f, -7.32f);
        mathPath.cubicTo(-1.35f, -7.36f, -1.34f, -7.43f, -1.38f, -7.45f);
        mathPath.lineTo(-5.19f, -10.43f);
        mathPath.cubicTo(-5.19f, -10.43f, -5.24f, -10.49f, -5.26f, -10.52f);
        mathPath.cubicTo(-5.44f, -10.73f, -5.41f, -11.05f, -5.2f, -11.23f);
        mathPath.cubicTo(-5.1f, -11.31f, -4.97f, -11.36f, -4.85f, -11.35f);
        mathPath.close();

        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mainColor);
        canvas.drawPath(mathPath, paint);
        // The two restores remove the centre transform and then the crop transform, leaving the
        // caller's canvas as it was.
        canvas.restore();
        canvas.restore();
    }
}
