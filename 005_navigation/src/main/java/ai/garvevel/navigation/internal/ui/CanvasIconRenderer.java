/*
 * Renders a maneuver through the same icon helper call, passing only canvas, size and center and
 * leaving alpha unused.
 */
package ai.garvevel.navigation.internal.ui;

import android.graphics.Canvas;
import android.graphics.PointF;

public final class CanvasIconRenderer implements ManeuverRenderer {

  @Override
  public final void draw(Canvas canvas, int size, int canvasSize, PointF center, float alpha) {
    CanvasTextHelper.drawIcon(canvas, size, center);
  }
}
