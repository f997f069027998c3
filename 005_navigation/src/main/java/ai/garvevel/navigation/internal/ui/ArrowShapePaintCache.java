/*
 * Shared static objects: one default Paint, a 30-by-30 default rectangle, an empty scratch
 * rectangle and three empty paths. final fixes the references, not their contents.
 */
package ai.garvevel.navigation.internal.ui;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public abstract class ArrowShapePaintCache {
    public static final Paint paint = new Paint();
    public static final RectF defaultBounds = new RectF(0, 0, 30, 30);
    public static final RectF scratchBounds = new RectF();
    public static final Path arrowPath = new Path();
    public static final Path outlinePath = new Path();
    public static final Path fillPath = new Path();
}
