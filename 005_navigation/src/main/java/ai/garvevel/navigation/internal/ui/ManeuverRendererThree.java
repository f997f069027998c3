/*
 * Draws a maneuver from only the canvas, stroke color and point; the distance and tail offset are
 * not passed on.
 */
package ai.garvevel.navigation.internal.ui;

import android.graphics.Canvas;
import android.graphics.PointF;

public final class ManeuverRendererThree implements ManeuverRenderer {

    @Override
    public void draw(Canvas canvas, int strokeColor, int primaryDistance, PointF node, float tailOffsetPx) {
        CanvasTextHelper.draw(canvas, strokeColor, node);
    }
}
