/*
 * Extends a path with one line to a point, closes the contour, and sets a color on a paint.
 */
package ai.garvevel.navigation.internal.ui;

import android.graphics.Paint;
import android.graphics.Path;

public abstract class PathLineHelper {

  public static void drawClosedSegment(Path path, float toX, float toY, Paint paintTarget, int fillColor) {
    path.lineTo(toX, toY);
    path.close();
    paintTarget.setColor(fillColor);
  }
}
