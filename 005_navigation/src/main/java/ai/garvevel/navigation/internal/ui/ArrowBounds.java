/*
 * Holds two shared rectangles: a 30 by 30 box anchored at the origin and an empty one.
 */
package ai.garvevel.navigation.internal.ui;

import android.graphics.RectF;

public abstract class ArrowBounds {
    public static final RectF defaultBounds = new RectF(0.0F, 0.0F, 30.0F, 30.0F);
    public static final RectF emptyBounds = new RectF();

}
