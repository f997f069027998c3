/*
 * Colors one paint, draws a path with another, then restores and re-saves the canvas state.
 */
package ai.garvevel.navigation.internal.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public abstract class PaintCanvasHelper {
    public static void drawColoredPath(Paint paint,int color,Canvas canvas,Path path,Paint paintTarget){
        paint.setColor(color);
        canvas.drawPath(path, paintTarget);
        // Needs an earlier unmatched save; the restore and save pair leaves the save count
        // unchanged.
        canvas.restore();
        canvas.save();
    }
}
