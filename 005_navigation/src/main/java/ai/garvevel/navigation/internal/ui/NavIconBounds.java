package ai.garvevel.navigation.internal.ui;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Shared bounds rectangles: a 30x30 base rectangle and a reusable empty one.
 */
public abstract class NavIconBounds {
    /**
     * Final fixes only the reference. RectF stays mutable, so any write here is seen by every
     * user.
     */
    public static final RectF arrowBounds;
    public static final RectF scratchBounds;

    static {
        new Paint();
        arrowBounds = new RectF(0.0f, 0.0f, 30.0f, 30.0f);
        scratchBounds = new RectF();
        new Path();
        new Path();
        new Path();
        new Path();
    }
}
