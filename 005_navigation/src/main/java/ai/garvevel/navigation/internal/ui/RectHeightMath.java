package ai.garvevel.navigation.internal.ui;

import android.graphics.RectF;

/**
 * Y coordinate at a fraction of a rectangle's height.
 */
public abstract class RectHeightMath {

    /**
     * {@code rect.height() * fraction + offset}, e.g. the rectangle's top edge as offset.
     */
    public static float fraction(RectF rect, float fraction, float offset) {
        return rect.height() * fraction + offset;
    }
}
