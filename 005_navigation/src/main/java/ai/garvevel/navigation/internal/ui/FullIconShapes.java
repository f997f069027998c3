package ai.garvevel.navigation.internal.ui;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Shared scratch paint, rectangles and paths of the pin icon (ManeuverPinIconPainter). Every draw overwrites them, so drawing must
 * stay on one thread.
 */
public abstract class FullIconShapes {
    public static final Paint paint = new Paint();
    public static final RectF cropBounds = new RectF();
    public static final RectF scaleBounds = new RectF(0.0F, 0.0F, 32.0F, 32.0F);
    public static final RectF scratchRectC = new RectF();
    public static final RectF strokeBounds = new RectF();
    public static final Path arrowPath = new Path();
    public static final RectF fillBounds = new RectF();
    public static final Path outlinePath = new Path();
    public static final RectF clipBounds = new RectF();
    public static final Path clipPath = new Path();
}
