/*
 * Draws a maneuver icon by passing all five arguments, angle included, unchanged to
 * CanvasTextHelper.draw.
 */
package ai.garvevel.navigation.internal.ui;

import android.graphics.Canvas;
import android.graphics.PointF;

public final class BasicManeuverIcon implements ManeuverRenderer {

    @Override
    public void draw(Canvas canvas, int pointColor, int color, PointF scale, float angle) {
        CanvasTextHelper.draw(canvas, pointColor, color, scale, angle);
    }
}
