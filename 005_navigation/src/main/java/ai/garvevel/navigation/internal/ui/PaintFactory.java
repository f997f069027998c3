/*
 * Saves the canvas state and returns a new default Paint; the caller is left to do the matching
 * restore.
 */
package ai.garvevel.navigation.internal.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class PaintFactory {

    public static Paint createSavedPaint(Canvas drawCanvas) {
        Paint strokePaint = new Paint();
        drawCanvas.save();
        return strokePaint;
    }
}
