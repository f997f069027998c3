/*
 * A Drawable that fills one closed path: a rounded rectangle with a small pointed arrow at its
 * top-left or top-right corner. The constructor builds the path once from the given rectangle,
 * arrow size, corner radius and direction. draw only replays that path with the stored paint, so a
 * new instance is needed to change the shape. The arrow tip reaches the rectangle's top edge,
 * while the body's top edge sits arrowHeight below it.
 */
package ai.garvevel.navigation.ui.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

class Bubble extends Drawable {
    /**
     * Rectangle the path is laid out in; it is also reported as the intrinsic size, truncated to
     * whole pixels.
     */
    private final RectF bounds;
    private final float arrowWidth;
    private final float cornersRadius;
    private final float arrowHeight;
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Bubble(RectF bounds, float arrowWidth, float cornersRadius, float arrowHeight, int color, ArrowDirection arrowDirection) {
        this.bounds = bounds;
        this.arrowWidth = arrowWidth;
        this.cornersRadius = cornersRadius;
        this.arrowHeight = arrowHeight;
        paint.setColor(color);

        buildArrowPath(arrowDirection, path);
    }

    private void buildArrowPath(ArrowDirection arrowDirection, Path path) {
        // Only the two listed directions add segments. Any other value leaves the path empty, and
        // draw then paints nothing.
        switch (arrowDirection) {
            case TOP_LEFT:
                addTopLeftArrow(bounds, path);
                break;
            case TOP_RIGHT:
                addTopRightArrow(bounds, path);
        }
    }

    private void addTopLeftArrow(RectF r, Path path) {
        // The path runs clockwise: top edge, top-right corner, right edge, bottom-right corner,
        // bottom edge and bottom-left corner. It then climbs the inset left edge to a point 1.8
        // arrow heights below the top and goes out to the tip at the rectangle's top-left corner.
        // close joins the tip back to the start. The body's left side is inset by arrowWidth, so
        // the arrow sticks out to the left.
        path.moveTo(r.left + cornersRadius + arrowWidth / 3, r.top + arrowHeight);
        path.lineTo(r.width() - cornersRadius, r.top + arrowHeight);
        path.arcTo(new RectF(r.right - cornersRadius, r.top + arrowHeight, r.right, r.top + cornersRadius + arrowHeight), 270, 90);
        path.lineTo(r.right, r.bottom - cornersRadius);
        path.arcTo(new RectF(r.right - cornersRadius, r.bottom - cornersRadius, r.right, r.bottom), 0, 90);
        path.lineTo(r.left + arrowWidth + cornersRadius, r.bottom);
        path.arcTo(new RectF(r.left + arrowWidth, r.bottom - cornersRadius, r.left + cornersRadius + arrowWidth, r.bottom), 90, 90);
        path.lineTo(r.left + arrowWidth, (float) (r.top + arrowHeight * 1.8));
        path.lineTo(r.left, r.top);
        path.close();
    }

    private void addTopRightArrow(RectF r, Path path) {
        // The path starts at the top-left, runs along the top edge and out to the tip at the
        // rectangle's top-right corner. It comes back in to the body's right side, inset by
        // arrowWidth, at 2 × arrowHeight. It then goes down to the bottom and round the bottom
        // corners and the top-left corner towards the start.
        path.moveTo(r.left + cornersRadius, r.top + arrowHeight);
        path.lineTo(r.width() - cornersRadius, r.top + arrowHeight);
        path.lineTo(r.right, r.top);
        path.lineTo(r.right - arrowWidth, 2 * arrowHeight);
        path.lineTo(r.right - arrowWidth, r.bottom);
        path.arcTo(new RectF(r.right - cornersRadius - arrowWidth, r.bottom - cornersRadius, r.right - arrowWidth, r.bottom), 0, 90);
        path.lineTo(r.left + arrowWidth, r.bottom);
        path.arcTo(new RectF(r.left, r.bottom - cornersRadius, r.left + cornersRadius, r.bottom), 90, 90);
        path.arcTo(new RectF(r.left, r.top + arrowHeight, r.left + cornersRadius, r.top + arrowHeight + cornersRadius), 180, 90);
        path.close();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) bounds.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) bounds.height();
    }
}
