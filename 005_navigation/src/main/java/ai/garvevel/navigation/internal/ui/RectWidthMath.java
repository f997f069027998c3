package ai.garvevel.navigation.internal.ui;

import android.graphics.RectF;

/**
 * X coordinate at a fraction of a rectangle's width.
 */
public abstract class RectWidthMath {

    /**
     * {@code rect.width() * fraction + offset}, e.g. the rectangle's left edge as offset.
     */
    public static float fraction(RectF rect, float fraction, float offset) {
        return rect.width() * fraction + offset;
    }
}
