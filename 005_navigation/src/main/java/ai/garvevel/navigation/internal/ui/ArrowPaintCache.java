/*
 * Shared static drawing objects: one Paint, four Paths and twelve RectFs. Of the RectFs,
 * defaultBounds and originalFrame start as 30-by-30 and the rest start empty. The fields are final
 * references to mutable objects, so any write through them changes the single instance every user
 * sees.
 */
package ai.garvevel.navigation.internal.ui;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public abstract class ArrowPaintCache {
    public static final Paint paint = new Paint();
    public static final RectF defaultBounds = new RectF(0, 0, 30, 30);
    public static final RectF scratchRectA = new RectF();
    public static final RectF scratchRectB = new RectF();
    public static final RectF scratchRectC = new RectF();
    public static final RectF scratchRectD = new RectF();
    public static final Path scratchPath = new Path();
    public static final RectF scratchRectE = new RectF();
    public static final Path scratchPathB = new Path();
    public static final RectF originalFrame = new RectF(0, 0, 30, 30);
    public static final RectF resizedFrame = new RectF();
    public static final RectF viewFrame = new RectF();
    public static final RectF group = new RectF();
    public static final RectF rectangleRect = new RectF();
    public static final Path rectanglePath = new Path();
    public static final RectF bezierRect = new RectF();
    public static final Path bezierPath = new Path();
}
