package ai.garvevel.navigation.internal.ui;

import android.graphics.Canvas;
import android.graphics.Path;

/**
 * Moves and scales the canvas for one shape and hands out a fresh path to build it in.
 */
public abstract class PathScaleHelper {

    /**
     * Translates the canvas to (x, y), then scales it by (scaleX, scaleY); a scaleX of -1 mirrors.
     * The caller restores the canvas after drawing.
     */
    public static Path translateScale(Canvas canvas, float x, float y, float scaleX, float scaleY) {
        canvas.translate(x, y);
        canvas.scale(scaleX, scaleY);
        return new Path();
    }
}
