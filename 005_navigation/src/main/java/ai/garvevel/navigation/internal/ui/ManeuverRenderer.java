/*
 * Declares one drawing operation taking a canvas, stroke color, distance value, point and tail
 * offset in pixels.
 */
package ai.garvevel.navigation.internal.ui;

import android.graphics.Canvas;
import android.graphics.PointF;

public interface ManeuverRenderer {

    void draw(Canvas canvas, int strokeColor, int primaryDistance, PointF node, float tailOffsetPx);
}
