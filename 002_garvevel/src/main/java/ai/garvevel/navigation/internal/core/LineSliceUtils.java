/*
 * Slices a line between the points nearest to two given points; used for distances along a step.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.navigation.core.utils.TurfUtils;

public final class LineSliceUtils {

    private LineSliceUtils() {
    }

    public static LineString lineSlice(Point start, Point stop, LineString line) {
        return TurfUtils.lineSlice(start, stop, line);
    }
}
