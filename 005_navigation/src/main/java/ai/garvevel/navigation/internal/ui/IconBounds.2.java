package ai.garvevel.navigation.internal.ui;

import android.graphics.RectF;

/**
 * A single shared 30 by 30 rectangle. Mutating it affects every reader.
 */
public abstract class IconBounds {
    public static final RectF iconBounds = new RectF(0.0F, 0.0F, 30.0F, 30.0F);
}
