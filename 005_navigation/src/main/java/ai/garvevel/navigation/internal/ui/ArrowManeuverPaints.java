/*
 * Holds static drawing objects for an arrow maneuver icon: one fill paint, a 32 by 32 icon
 * rectangle, and six rectangles and four paths that start empty. Every field is static and
 * mutable, so all callers share and modify the same instances.
 */
package ai.garvevel.navigation.internal.ui;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public abstract class ArrowManeuverPaints {

    public static final Paint fillPaint = new Paint();
    public static final RectF iconBounds = new RectF(0, 0, 32, 32);
    public static final RectF leftBounds = new RectF();
    public static final RectF rightBounds = new RectF();
    public static final RectF topBounds = new RectF();
    public static final RectF bottomBounds = new RectF();
    public static final RectF centerBounds = new RectF();
    public static final RectF tailBounds = new RectF();
    public static final Path leftPath = new Path();
    public static final Path bottomPath = new Path();
    public static final Path centerPath = new Path();
    public static final Path tailPath = new Path();
}
