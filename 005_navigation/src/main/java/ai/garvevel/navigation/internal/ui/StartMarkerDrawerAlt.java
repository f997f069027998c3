/*
 * Same as StartMarkerDrawer: hands canvas, side and anchor to CanvasTextHelper's start marker and
 * leaves width and density unused.
 */
package ai.garvevel.navigation.internal.ui;

import android.graphics.Canvas;
import android.graphics.PointF;

public final class StartMarkerDrawerAlt implements ManeuverRenderer {
    @Override
    public void draw(Canvas canvas, int side, int width, PointF anchor, float density) {
        CanvasTextHelper.drawStartMarker(canvas, side, anchor);
    }
}
