/*
 * Shared static holders: a 30 by 30 rectangle at the origin, an empty rectangle, and three paths,
 * all created empty.
 */
package ai.garvevel.navigation.internal.ui;

import android.graphics.Path;
import android.graphics.RectF;

public abstract class ArrowShapes {
	public static final RectF defaultBounds = new RectF(0.0F, 0.0F, 30.0F, 30.0F);
	public static final RectF emptyBounds = new RectF();
	public static final Path shaftPath = new Path();
	public static final Path headPath = new Path();
	public static final Path casingPath = new Path();

}
