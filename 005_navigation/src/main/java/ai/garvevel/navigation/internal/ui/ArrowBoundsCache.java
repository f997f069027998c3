/*
 * Shared static rectangles: a fixed 30-by-30 default and an empty scratch rectangle.
 */
package ai.garvevel.navigation.internal.ui;

import android.graphics.RectF;

public abstract class ArrowBoundsCache {
    public static final RectF defaultBounds = new RectF(0, 0, 30, 30);
    public static final RectF scratchBounds = new RectF();
}
