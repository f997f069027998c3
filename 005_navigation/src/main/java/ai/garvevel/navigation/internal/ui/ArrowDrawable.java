/*
 * Draws a filled arrow shape: a rounded-rectangle body plus a triangular pointer whose tip sits at
 * the top-left or top-right corner of a given RectF. The whole outline is built once, in the
 * constructor, into path. draw only fills that path with the anti-aliased paint, and setAlpha and
 * setColorFilter change the paint, never the geometry.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.view.ArrowDirection;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class ArrowDrawable extends Drawable {
  /**
   * Stored as the given reference. The path is built from its values at construction, so later
   * edits change the intrinsic size but not the drawn shape.
   */
  public final RectF bounds;
  public final Path path = new Path();
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public ArrowDrawable(RectF bounds, float triangleWidth, float cornerRadius, float triangleHeight,
                int color, ArrowDirection arrowDirection) {
    super();
    this.bounds = bounds;
    paint.setColor(color);

    // Only TOP_LEFT and TOP_RIGHT add segments; any other direction leaves path empty, so draw
    // paints nothing.
    switch (arrowDirection) {
      // With bounds (0,0,100,50), triangleWidth 12, cornerRadius 8 and triangleHeight 6, the top
      // edge runs from (12,6) toward (92,6). The right corners are rounded, and the bottom edge
      // ends at x 20. The left edge at x 12 climbs to y 10.8, the pointer goes to its tip (0,0),
      // and close returns to (12,6).
      case TOP_LEFT: {
        float triangleY = this.bounds.top + triangleHeight;
        path.moveTo(this.bounds.left + cornerRadius + triangleWidth / 3, triangleY);
        path.lineTo(this.bounds.width() - cornerRadius, triangleY);

        RectF topRight = new RectF(this.bounds.right - cornerRadius, this.bounds.top + triangleHeight, this.bounds.right, this.bounds.top + cornerRadius + triangleHeight);
        // arcTo without forceMoveTo joins the arc start to the current point with a straight line,
        // so each corner continues the previous edge without a gap.
        path.arcTo(topRight, 270F, 90F);

        path.lineTo(this.bounds.right, this.bounds.bottom - cornerRadius);

        RectF bottomRight = new RectF(this.bounds.right - cornerRadius, this.bounds.bottom - cornerRadius, this.bounds.right, this.bounds.bottom);
        path.arcTo(bottomRight, 0, 90F);

        path.lineTo(this.bounds.left + triangleWidth + cornerRadius, this.bounds.bottom);

        RectF bottomLeft = new RectF(this.bounds.left + triangleWidth, this.bounds.bottom - cornerRadius, cornerRadius + this.bounds.left + triangleWidth, this.bounds.bottom);
        path.arcTo(bottomLeft, 90F, 90F);

        path.lineTo(this.bounds.left + triangleWidth, (float) (triangleHeight * 1.8 + this.bounds.top));

        path.lineTo(this.bounds.left, this.bounds.top);

        path.close();

        break;
      }
      // Mirrored layout: the tip is the top-right corner of the bounds, and the body's right edge
      // sits triangleWidth in from the right. The top-left corner is rounded last, before close.
      case TOP_RIGHT: {
        path.moveTo(this.bounds.left + cornerRadius, this.bounds.top + triangleHeight);

        path.lineTo(this.bounds.width() - cornerRadius, this.bounds.top + triangleHeight);

        path.lineTo(this.bounds.right, this.bounds.top);

        path.lineTo(this.bounds.right - triangleWidth, 2 * triangleHeight);

        path.lineTo(this.bounds.right - triangleWidth, this.bounds.bottom);

        RectF bottomRight = new RectF(this.bounds.right - cornerRadius - triangleWidth, this.bounds.bottom - cornerRadius, this.bounds.right - triangleWidth, this.bounds.bottom);
        path.arcTo(bottomRight, 0, 90F);

        path.lineTo(this.bounds.left + triangleWidth, this.bounds.bottom);

        RectF bottomLeft = new RectF(this.bounds.left, this.bounds.bottom - cornerRadius, cornerRadius + this.bounds.left, this.bounds.bottom);
        path.arcTo(bottomLeft, 90F, 90F);

        RectF topLeft = new RectF(this.bounds.left, this.bounds.top + triangleHeight, cornerRadius + this.bounds.left, cornerRadius + this.bounds.top + triangleHeight);
        path.arcTo(topLeft, 180F, 90F);

        path.close();

        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Only defers to Drawable. The path uses the constructor's RectF, so setBounds neither moves nor
   * scales the arrow.
   */
  @Override
  public void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
  }

  @Override
  public void draw(Canvas canvas) {
    canvas.drawPath(path, paint);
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
  public int getOpacity() {
    return PixelFormat.UNKNOWN;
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
