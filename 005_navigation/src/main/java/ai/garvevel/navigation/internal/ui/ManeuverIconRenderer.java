/*
 * Draws a fixed maneuver icon in the given color, using coordinates from a 32 by 32 design space.
 * The icon is a stroked shaft that rises from the bottom left, arcs over the top and comes down on
 * the right into a filled arrowhead pointing down. An aspect-fit transform from
 * RoundaboutManeuverPaints.iconBounds into a 32 by 32 box is applied first. The drawing is then
 * centred in size and scaled uniformly. The static Path, Paint and RectF objects in
 * RoundaboutManeuverPaints are reused on every call, so concurrent draws that share them would
 * interfere.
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

public final class ManeuverIconRenderer implements ManeuverRenderer {

    @Override
    public final void draw(Canvas canvas, int color, int secondaryColor, PointF size, float angle) {
        // Target box for the aspect-fit step; its corners stay at 0 and 32.
        RectF iconBounds = new RectF(0.0F, 0.0F, 32.0F, 32.0F);
        ResizingBehavior resizingBehavior = ResizingBehavior.AspectFit;
        Stack<Matrix> newMatrixStack = new Stack();
        newMatrixStack.push(new Matrix());
        Paint p = RoundaboutManeuverPaints.fillPaint;
        // size carries the target width in x and height in y.
        float width = size.x;
        float centerX = width / 2.0F;
        // Uniform scale from design units to pixels. For a 64 by 48 size it is min(2, 1.5) = 1.5,
        // so the icon keeps its shape and fits the shorter side.
        float baseSize = Math.min(width / 32.0F, size.y / 32.0F);
        float centerY = size.y / 2.0F;
        // Each of the three saves is paired with one of the three restores at the end, returning
        // the canvas to the caller's state.
        canvas.save();
        RectF leftBounds = RoundaboutManeuverPaints.leftBounds;
        // fitInto writes the fitted rectangle into leftBounds, and the canvas is then moved and
        // scaled by that result.
        CanvasTextHelper.fitInto(resizingBehavior, RoundaboutManeuverPaints.iconBounds, iconBounds, leftBounds);
        canvas.translate(leftBounds.left, leftBounds.top);
        canvas.scale(leftBounds.width() / 32.0F, leftBounds.height() / 32.0F);
        RoundaboutManeuverPaints.rightBounds.set(0.0F, 0.0F, size.x, size.y);
        canvas.save();
        // The origin moves to the centre of size, 1 pixel lower, before scaling, so the path
        // coordinates below are relative to that centre.
        canvas.translate(centerX, centerY + 1.0F);
        newMatrixStack.peek().postTranslate(centerX, centerY + 1.0F);
        canvas.scale(baseSize, baseSize);
        newMatrixStack.peek().postScale(baseSize, baseSize);
        RoundaboutManeuverPaints.topBounds.set(-3.49F, 1.0F, 14.51F, 14.99F);
        // Filled arrowhead spanning x -3.49 to 14.51 and y 1 to 14.99 in icon units, closed so
        // that it can be filled.
        Path pathData = RoundaboutManeuverPaints.leftPath;
        PathUtils.setLine(pathData, -3.36F, 2.8F, 5.51F, 14.99F);
        pathData.lineTo(14.37F, 2.8F);
        pathData.cubicTo(14.45F, 2.71F, 14.51F, 2.59F, 14.51F, 2.46F);
        pathData.cubicTo(14.51F, 2.19F, 14.28F, 1.96F, 14.01F, 1.96F);
        pathData.cubicTo(13.97F, 1.96F, 13.89F, 1.97F, 13.89F, 1.97F);
        pathData.lineTo(8.15F, 3.94F);
        pathData.cubicTo(8.11F, 3.95F, 8.06F, 3.96F, 8.01F, 3.96F);
        pathData.cubicTo(7.74F, 3.96F, 7.51F, 3.76F, 7.51F, 3.5F);
        pathData.cubicTo(7.51F, 3.13F, 7.51F, 1.0F, 7.51F, 1.0F);
        pathData.lineTo(5.51F, 1.0F);
        pathData.lineTo(3.5F, 1.0F);
        pathData.cubicTo(3.5F, 1.0F, 3.51F, 3.13F, 3.51F, 3.5F);
        pathData.cubicTo(3.51F, 3.76F, 3.28F, 3.97F, 3.01F, 3.97F);
        pathData.cubicTo(2.96F, 3.97F, 2.91F, 3.96F, 2.86F, 3.95F);
        pathData.lineTo(-2.88F, 1.98F);
        pathData.cubicTo(-2.88F, 1.98F, -2.95F, 1.96F, -2.99F, 1.96F);
        pathData.cubicTo(-3.27F, 1.96F, -3.49F, 2.19F, -3.49F, 2.46F);
        pathData.cubicTo(-3.49F, 2.59F, -3.44F, 2.71F, -3.36F, 2.8F);
        pathData.close();
        // The paint is shared, so it is reset before each use.
        p.reset();
        p.setFlags(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        canvas.drawPath(pathData, p);
        RoundaboutManeuverPaints.bottomBounds.set(-7.5F, -12.0F, 5.5F, 15.0F);
        // Shaft running from (-7.5, 15) up to a curve peaking at y -12 and down to (5.5, 4),
        // inside the arrowhead.
        pathData = RoundaboutManeuverPaints.bottomPath;
        PathUtils.setLine(pathData, -7.5F, 15.0F, -7.5F, -5.16F);
        pathData.cubicTo(-7.5F, -8.91F, -4.55F, -12.0F, -1.0F, -12.0F);
        pathData.cubicTo(2.59F, -12.0F, 5.5F, -8.72F, 5.5F, -5.15F);
        pathData.lineTo(5.5F, 4.0F);
        p.reset();
        p.setFlags(Paint.ANTI_ALIAS_FLAG);
        // Stroke width is in icon units, so it scales with baseSize like the path.
        p.setStrokeWidth(4.0F);
        p.setStrokeMiter(10.0F);
        // This inner save and restore wraps only the stroke draw.
        canvas.save();
        p.setStyle(Paint.Style.STROKE);
        p.setColor(color);
        canvas.drawPath(pathData, p);
        canvas.restore();
        canvas.restore();
        canvas.restore();
    }
}
