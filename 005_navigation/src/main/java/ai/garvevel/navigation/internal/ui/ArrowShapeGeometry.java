/*
 * Exposes one shared rectangle, bounds, which starts empty and is created in the static
 * initializer when the class first loads.
 */
package ai.garvevel.navigation.internal.ui;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public abstract class ArrowShapeGeometry {
   public static final RectF bounds;

   static {
      new Paint();
      new RectF(0.0F, 0.0F, 30.0F, 30.0F);
      bounds = new RectF();
      new RectF();
      new RectF();
      new RectF();
      new Path();
      new RectF();
      new Path();
   }

}
