package ai.garvevel.navigation.internal.ui;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * Shared bounds rectangles: a 30x30 base rectangle and a reusable empty one.
 */
public abstract class NavIconGeometry {
    /**
     * Final fixes only the reference. Both rectangles stay mutable and are shared by all callers.
     */
    public static final RectF arrowBounds = new RectF(0.0f, 0.0f, 30.0f, 30.0f);
    public static final RectF scratchBounds = new RectF();

    static {
        new Path();
        new Path();
        new Path();
        new Path();
    }
}
