/*
 * Holds shared RectF constants: default icon bounds from (0,0) to (30,30), and an empty zero-size
 * rectangle.
 */
package ai.garvevel.navigation.internal.ui;

import android.graphics.Path;
import android.graphics.RectF;

public abstract class NavRectHolder {
  public static final RectF defaultIconBounds = new RectF(0,0, 30, 30);
  public static final RectF emptyBounds = new RectF();

  static {
    new Path();
    new Path();
    new Path();
    new Path();
  }
}
