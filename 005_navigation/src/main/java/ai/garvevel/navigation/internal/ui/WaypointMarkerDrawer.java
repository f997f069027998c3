/*
 * Draws the waypoint marker by handing canvas, side and anchor to CanvasTextHelper; width and
 * density are unused.
 */
package ai.garvevel.navigation.internal.ui;

import android.graphics.Canvas;
import android.graphics.PointF;

public final class WaypointMarkerDrawer implements ManeuverRenderer {
    @Override
    public void draw(Canvas canvas, int side, int width, PointF anchor, float density) {
        CanvasTextHelper.drawWaypointMarker(canvas, side, anchor);
    }
}
