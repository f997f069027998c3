/*
 * Static paint, rectangles and paths shared by the button icon drawing code, with a 30 by 30
 * bounds box.
 */
package ai.garvevel.navigation.internal.ui;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Shared drawing objects reused while drawing button icons.
 */
public abstract class ButtonIconCache {
    public static final Paint paint = new Paint();
    /**
     * These objects are shared and mutable, so whatever one drawer leaves in them is what the next
     * drawer starts with.
     */
    public static final RectF iconBounds = new RectF(0.0F, 0.0F, 30.0F, 30.0F);
    public static final RectF scratchRect = new RectF();
    public static final Path pathA = new Path();
    public static final Path pathB = new Path();
    public static final Path pathC = new Path();
    public static final Path pathD = new Path();
}
