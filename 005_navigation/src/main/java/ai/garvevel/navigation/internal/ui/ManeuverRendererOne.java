/*
 * Draws a maneuver by forwarding every argument unchanged to the five-argument
 * CanvasTextHelper.draw overload.
 */
package ai.garvevel.navigation.internal.ui;

import android.graphics.Canvas;
import android.graphics.PointF;

public final class ManeuverRendererOne implements ManeuverRenderer {

    @Override
    public void draw(Canvas canvas, int strokeColor, int primaryDistance, PointF node, float tailOffsetPx) {
        CanvasTextHelper.draw(canvas, strokeColor, primaryDistance, node, tailOffsetPx);
    }
}
