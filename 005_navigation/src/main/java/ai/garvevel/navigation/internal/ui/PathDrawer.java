/*
 * Sets a style on one paint, draws the path with another paint, and returns a new empty Path; the
 * drawn path itself is left unchanged.
 */
package ai.garvevel.navigation.internal.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public abstract class PathDrawer {
    public static Path drawPathAndReset(Paint paint, Paint.Style style, Canvas canvas, Path path, Paint paintTarget) {
        paint.setStyle(style);
        canvas.drawPath(path, paintTarget);
        return new Path();
    }
}
