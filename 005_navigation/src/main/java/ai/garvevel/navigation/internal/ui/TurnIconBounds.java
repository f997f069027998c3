/*
 * Static rectangles and paths shared by the turn icon drawing code, with a 30 by 30 box. They are
 * shared and mutable, so they carry state from one drawer to the next.
 */
package ai.garvevel.navigation.internal.ui;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * Shared drawing objects reused while drawing turn icons.
 */
public abstract class TurnIconBounds {
    public static final RectF iconBounds = new RectF(0.0F, 0.0F, 30.0F, 30.0F);
    public static final RectF scratchRect = new RectF();
    public static final Path pathA = new Path();
    public static final Path pathB = new Path();
    public static final Path pathC = new Path();
    public static final Path pathD = new Path();
}
