/*
 * Draws its icon by handing the canvas, mainColor and area to CanvasTextHelper.drawDefaultIcon;
 * detailColor and scale are not passed on.
 */
package ai.garvevel.navigation.internal.ui;

import android.graphics.Canvas;
import android.graphics.PointF;

public final class FlagIconPainter implements ManeuverRenderer {

    @Override
    public final void draw(Canvas canvas, int mainColor, int detailColor, PointF area, float scale) {
        CanvasTextHelper.drawDefaultIcon(canvas, mainColor, area);
    }
}
