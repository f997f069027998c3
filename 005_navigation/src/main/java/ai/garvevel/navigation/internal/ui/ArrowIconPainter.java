/*
 * Draws a fixed maneuver arrow from hard-coded path coordinates in a 32-by-32 design space, scaled
 * to the size given in scale. It reuses the shared Paint, Path and RectF objects in
 * ExtendedIconShapes, so each call overwrites their contents instead of allocating. Drawing runs
 * in three passes: one path stroked in strokeColor, a second stroked in arrowColor, then a closed
 * shape filled in arrowColor, each later pass painting over the earlier ones.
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

public final class ArrowIconPainter implements ManeuverRenderer {

    @Override
    public void draw(Canvas canvas, int arrowColor, int strokeColor, PointF scale, float angle) {
        // The 32-unit square is the design space that all path coordinates below are written in.
        RectF rect = new RectF(0, 0, 32, 32);
        Stack<Matrix> matrixStack = new Stack<>();
        matrixStack.push(new Matrix());
        ResizingBehavior resizing = ResizingBehavior.AspectFit;
        final Paint paint = ExtendedIconShapes.paint;
        final float centerX = scale.x / 2f;
        final float centerY = scale.y / 2f;
        // Paired with the restore at the end of the method, so the translate and scale applied
        // here do not leak into the caller's canvas.
        canvas.save();
        float resizedWidth = 32;
        float resizedHeight = 32;
        final RectF resizedFrame = ExtendedIconShapes.cropBounds;
        {
            // fitRect writes its result into resizedFrame, which the next two lines turn into a
            // translation and a scale; a resizedFrame 64 units wide gives a horizontal scale of 64
            // / 32 = 2.
            CanvasTextHelper.fitRect(
                    resizing,
                    ExtendedIconShapes.iconBounds,
                    rect,
                    resizedFrame
            );
            canvas.translate(resizedFrame.left, resizedFrame.top);
            canvas.scale(resizedFrame.width() / resizedWidth, resizedFrame.height() / resizedHeight);
        }

        final RectF contentFrame = ExtendedIconShapes.scaleBounds;
        contentFrame.set(0f, 0f, scale.x, scale.y);
        {
            canvas.save();
            // Moves the origin to the middle of the target size, shifted right by 2.99, so paths
            // whose coordinates sit around zero land centred on the icon.
            canvas.translate(centerX + 2.99f, centerY);
            matrixStack.peek().postTranslate(centerX + 2.99f, centerY);
            {
                // The smaller ratio keeps the aspect ratio: for scale (64, 48) the ratios are 2
                // and 1.5, so s is 1.5 and the icon fits the shorter side.
                float s = Math.min(scale.x / 32f, scale.y / 32f);
                canvas.scale(s, s);
                matrixStack.peek().postScale(s, s);
            }
            final RectF frame = ExtendedIconShapes.strokeBounds;
            frame.set(-12.57f, -12.73f, -3.99f, 16f);
            {
                Path path = ExtendedIconShapes.arrowPath;
                // First pass, stroked in strokeColor and drawn before the other paths so they
                // paint over it.
                PathUtils.setLine(path, -3.99f, 16f, -3.99f, 9f);
                path.cubicTo(-3.99f, 7.06f, -4.74f, 5.17f, -5.9f, 3.62f);
                path.lineTo(-10.32f, -2.29f);
                path.cubicTo(-11.48f, -3.84f, -12.57f, -5.73f, -12.57f, -7.67f);
                path.lineTo(-12.57f, -12.73f);
                // Reset before each pass because the shared Paint still carries style and color
                // from the previous pass.
                paint.reset();
                paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                paint.setStrokeWidth(4f);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeMiter(10f);
                {
                    canvas.save();
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(strokeColor);
                    canvas.drawPath(path, paint);
                    canvas.restore();
                }
            }

            final RectF frame2 = ExtendedIconShapes.fillBounds;
            frame2.set(-3.99f, -2.2f, 2.23f, 16f);
            {
                // Second pass, stroked in arrowColor with the same width and join as the first.
                Path path = ExtendedIconShapes.outlinePath;
                PathUtils.setLine(path, 2.23f, -2.2f, -2.2f, 3.7f);
                path.cubicTo(-3.36f, 5.25f, -3.99f, 7.06f, -3.99f, 9f);
                path.lineTo(-3.99f, 16f);
                paint.reset();
                paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                paint.setStrokeWidth(4f);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeMiter(10f);
                {
                    canvas.save();
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(arrowColor);
                    canvas.drawPath(path, paint);
                    canvas.restore();
                }
            }

            final RectF frame3 = ExtendedIconShapes.clipBounds;
            frame3.set(-2.99f, -13.42f, 10.58f, 0f);
            {
                // Final pass, a closed shape filled rather than stroked, drawn last so it sits on
                // top of both strokes.
                Path path = ExtendedIconShapes.clipPath;
                PathUtils.setLine(path, -2.61f, -9.17f, 9.54f, -13.42f);
                path.lineTo(10.57f, -0.59f);
                path.cubicTo(10.59f, -0.47f, 10.57f, -0.34f, 10.5f, -0.23f);
                path.cubicTo(10.35f, 0f, 10.04f, 0.07f, 9.81f, -0.08f);
                path.cubicTo(9.77f, -0.1f, 9.72f, -0.15f, 9.72f, -0.15f);
                path.lineTo(6.27f, -3.55f);
                path.cubicTo(6.24f, -3.59f, 6.2f, -3.62f, 6.16f, -3.65f);
                path.cubicTo(5.94f, -3.8f, 5.49f, -3.53f, 5.35f, -3.31f);
                path.cubicTo(5.15f, -3.01f, 3.85f, -1f, 3.85f, -1f);
                path.lineTo(2.17f, -2.09f);
                path.lineTo(0.49f, -3.19f);
                path.cubicTo(0.49f, -3.19f, 1.8f, -5.19f, 1.99f, -5.49f);
                path.cubicTo(2.14f, -5.71f, 2.13f, -6.13f, 1.91f, -6.28f);
                path.cubicTo(1.87f, -6.3f, 1.85f, -6.37f, 1.81f, -6.39f);
                path.lineTo(-2.68f, -8.19f);
                path.cubicTo(-2.68f, -8.19f, -2.74f, -8.23f, -2.77f, -8.26f);
                path.cubicTo(-3f, -8.41f, -3.06f, -8.72f, -2.91f, -8.95f);
                path.cubicTo(-2.84f, -9.06f, -2.73f, -9.14f, -2.61f, -9.17f);
                path.close();
                paint.reset();
                paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(arrowColor);
                canvas.drawPath(path, paint);
            }
            // Undoes the centring translate and the scale by s from the inner save.
            canvas.restore();
        }
        canvas.restore();
    }
}
