/*
 * Draws a fixed vector icon onto a Canvas, fitted into the given area. The icon is two stroked
 * curves that rise toward the centre, the right one in detailColor and the left one in mainColor,
 * topped by a filled arrowhead in mainColor. The canvas is first mapped onto the rectangle that
 * applyResizingBehavior leaves in crop, then moved to the area's centre and scaled uniformly. All
 * paths, rectangles and the paint are static fields of FullIconShapes that each call overwrites,
 * and every save is matched by a restore.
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

public final class ManeuverPinIconPainter implements ManeuverRenderer {

    @Override
    public final void draw(Canvas canvas, int mainColor, int detailColor, PointF area, float scale) {
        final RectF defaultFrame = new RectF(0f, 0f, 32f, 32f);
        ResizingBehavior behavior = ResizingBehavior.AspectFit;

        Stack<Matrix> transformStack = new Stack<>();
        transformStack.push(new Matrix());

        Paint paint = FullIconShapes.paint;
        // Half of each side gives the centre, and the smaller axis ratio keeps the 32-unit art
        // uniform; for a 64 by 48 area, fitScale = min(2, 1.5) = 1.5 and the centre is (32, 24).
        float scaledW = area.x / 2;
        float fitScale = Math.min(area.x / 32f, area.y / 32f);
        float scaledH = area.y / 2;

        canvas.save();
        RectF crop = FullIconShapes.cropBounds;
        // crop is read right after this call to translate and scale the canvas so the 32 by 32
        // default frame maps onto it, so this call must come first.
        CanvasTextHelper.applyResizingBehavior(behavior, FullIconShapes.scaleBounds, defaultFrame, crop);
        canvas.translate(crop.left, crop.top);
        canvas.scale(crop.width() / 32, crop.height() / 32);
        FullIconShapes.scratchRectC.set(0f, 0f, area.x, area.y);

        canvas.save();
        // Path coordinates are centred on the origin, so the canvas moves to the area centre, one
        // unit lower, then scales; in the 64 by 48 example, point (8.07, 15) lands at (32 + 12.1,
        // 25 + 22.5) = (44.1, 47.5).
        canvas.translate(scaledW, scaledH + 1f);
        transformStack.peek().postTranslate(scaledW, scaledH + 1f);
        canvas.scale(fitScale, fitScale);
        transformStack.peek().postScale(fitScale, fitScale);

        RectF strokeRect = FullIconShapes.strokeBounds;
        strokeRect.set(0.07f, -10.51f, 8.07f, 15f);

        Path strokePath = FullIconShapes.arrowPath;
        PathUtils.setLine(strokePath, 8.07f, 15f, 8.07f, 12.47f);
        strokePath.cubicTo(8.07f, 10.53f, 7.44f, 8.65f, 6.28f, 7.1f);
        strokePath.lineTo(1.86f, 1.19f);
        strokePath.cubicTo(0.69f, -0.36f, 0.07f, -2.25f, 0.07f, -4.19f);
        strokePath.lineTo(0.07f, -10.51f);
        // The paint is shared, so it is reset before each shape to drop the previous shape's style
        // and color.
        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(4f);
        Paint.Join join = Paint.Join.ROUND;

        paint.setStrokeJoin(join);
        paint.setStrokeMiter(10);
        // Each shape is drawn inside its own save and restore pair, so the centre transform stays
        // in force for the next one.
        canvas.save();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(detailColor);
        canvas.drawPath(strokePath, paint);
        canvas.restore();

        RectF fillRect = FullIconShapes.fillBounds;
        fillRect.set(-8.06f, -10.6f, -0.06f, 15f);

        Path fillPath = FullIconShapes.outlinePath;
        PathUtils.setLine(fillPath, -8.06f, 15f, -8.06f, 12.39f);
        fillPath.cubicTo(-8.06f, 10.45f, -7.43f, 8.56f, -6.27f, 7.01f);
        fillPath.lineTo(-1.85f, 1.11f);
        fillPath.cubicTo(-0.69f, -0.45f, -0.06f, -2.33f, -0.06f, -4.27f);
        fillPath.lineTo(-0.06f, -10.6f);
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

        RectF mathRect = FullIconShapes.clipBounds;
        mathRect.set(-8.07f, -16.48f, 7.93f, -2.96f);
        Path mathPath = FullIconShapes.clipPath;
        // This closed outline has its tip at (-0.07, -16.48), just above the upper ends of both
        // curves, and it is filled rather than stroked.
        PathUtils.setLine(mathPath, 7.8f, -6.29f, -0.07f, -16.48f);
        mathPath.lineTo(-7.93f, -6.29f);
        mathPath.cubicTo(-8.01f, -6.2f, -8.07f, -6.08f, -8.07f, -5.95f);
        mathPath.cubicTo(-8.07f, -5.67f, -7.84f, -5.45f, -7.57f, -5.45f);
        mathPath.cubicTo(-7.53f, -5.45f, -7.45f, -5.46f, -7.45f, -5.46f);
        mathPath.lineTo(-2.71f, -6.43f);
        mathPath.cubicTo(-2.66f, -6.44f, -2.62f, -6.45f, -2.57f, -6.45f);
        mathPath.cubicTo(-2.3f, -6.45f, -2.07f, -5.98f, -2.07f, -5.72f);
        mathPath.cubicTo(-2.07f, -5.36f, -2.07f, -2.96f, -2.07f, -2.96f);
        mathPath.lineTo(-0.07f, -2.96f);
        mathPath.lineTo(1.94f, -2.96f);
        mathPath.cubicTo(1.94f, -2.96f, 1.93f, -5.36f, 1.93f, -5.72f);
        mathPath.cubicTo(1.93f, -5.98f, 2.16f, -6.33f, 2.43f, -6.33f);
        mathPath.cubicTo(2.48f, -6.33f, 2.53f, -6.38f, 2.58f, -6.37f);
        mathPath.lineTo(7.32f, -5.43f);
        mathPath.cubicTo(7.32f, -5.43f, 7.4f, -5.43f, 7.43f, -5.43f);
        mathPath.cubicTo(7.71f, -5.43f, 7.93f, -5.66f, 7.93f, -5.94f);
        mathPath.cubicTo(7.93f, -6.07f, 7.88f, -6.2f, 7.8f, -6.29f);
        mathPath.close();

        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mainColor);
        canvas.drawPath(mathPath, paint);
        // These restores undo the centre transform and then the crop transform, the reverse order
        // of the two saves.
        canvas.restore();
        canvas.restore();
    }
}
