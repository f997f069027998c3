/*
 * Renders a maneuver marker as the step index drawn as text at the given position; legIndex and
 * degrees are ignored.
 */
package ai.garvevel.navigation.internal.ui;

import android.graphics.Canvas;
import android.graphics.PointF;

public final class MarkerIconDrawer implements ManeuverRenderer {
    @Override
    public final void draw(Canvas canvas,int stepIndex, int legIndex, PointF position, float degrees) {
        CanvasTextHelper.drawText(canvas, stepIndex, position);
    }
}
