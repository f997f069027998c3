package ai.garvevel.navigation.internal.ui;

import android.graphics.RectF;

/**
 * Shared rectangles reused while drawing icons.
 */
public abstract class IconBounds {
    /**
     * Shared 30 by 30 icon box. Writing to it changes the bounds for every caller.
     */
    public static final RectF defaultIconBounds = new RectF(0.0F, 0.0F, 30.0F, 30.0F);

    /**
     * Scratch space that any drawer may overwrite, so set it before each use.
     */
    public static final RectF scratchRect = new RectF();
}
