/*
 * Static paint, rectangles, paths, a float buffer and a DashPattern shared by the route icon
 * drawing code, in a 32 by 32 box. Every user shares the same mutable objects, so state one drawer
 * leaves behind is what the next drawer starts with.
 */
package ai.garvevel.navigation.internal.ui;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Shared drawing objects reused while drawing route icons.
 */
public abstract class RoutePathCache {
    public static final Paint paint = new Paint();
    public static final RectF iconBounds = new RectF(0.0F, 0.0F, 32.0F, 32.0F);
    public static final RectF scratchRectA = new RectF();
    public static final RectF scratchRectB = new RectF();
    public static final RectF scratchRectC = new RectF();
    public static final Path pathA = new Path();
    public static final RectF scratchRectD = new RectF();
    public static final Path pathB = new Path();
    /**
     * Fixed at eight entries; writers must stay within that length.
     */
    public static final float[] floatBuffer = new float[8];
    public static final RectF scratchRectE = new RectF();
    public static final Path pathC = new Path();
    public static final RectF scratchRectF = new RectF();
    public static final Path pathD = new Path();
    public static final DashPattern shapeHelper = new DashPattern();
}
