/*
 * Static paint, rectangles and paths shared by the icon drawing code. These objects are shared and
 * mutable, so state one drawer leaves behind is what the next drawer starts with.
 */
package ai.garvevel.navigation.internal.ui;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Shared drawing objects reused while drawing icons.
 */
public abstract class PathCache {
    public static final Paint paint = new Paint();
    /**
     * These icons use a 32 by 32 box, unlike the 30 by 30 box of the badge, button and turn
     * caches.
     */
    public static final RectF iconBounds = new RectF(0.0F, 0.0F, 32.0F, 32.0F);
    public static final RectF cropBounds = new RectF();
    public static final RectF scratchRectA = new RectF();
    public static final RectF scratchRectB = new RectF();
    public static final RectF scratchRectC = new RectF();
    public static final Path pathA = new Path();
    public static final RectF scratchRectD = new RectF();
    public static final Path pathB = new Path();
    public static final RectF scratchRectE = new RectF();
    public static final Path pathC = new Path();
}
