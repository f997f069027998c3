package ai.garvevel.navigation.internal.ui;

import android.graphics.Path;

/** Path construction helpers. */
public abstract class PathUtils {
    /** Configures the path to be a straight line from (startX, startY) to (stopX, stopY). */
    public static void setLine(Path path, float startX, float startY, float stopX, float stopY) {
        // Reset clears earlier contours, so the path holds exactly this one segment.
        path.reset();
        path.moveTo(startX, startY);
        path.lineTo(stopX, stopY);
    }
}
