/*
 * Shared static objects: a 30-by-30 default rectangle, an empty scratch rectangle and three empty
 * paths, each one instance for all users.
 */
package ai.garvevel.navigation.internal.ui;

import android.graphics.Path;
import android.graphics.RectF;

public abstract class ArrowShapeCache {
    public static final RectF defaultBounds = new RectF(0, 0, 30, 30);
    public static final RectF scratchBounds = new RectF();
    public static final Path arrowPath = new Path();
    public static final Path outlinePath = new Path();
    public static final Path fillPath = new Path();
}
