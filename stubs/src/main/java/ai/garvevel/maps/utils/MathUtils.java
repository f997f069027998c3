// Stand-in for the map SDK's math helpers (outside SDK, not available here).
package ai.garvevel.maps.utils;

public final class MathUtils {
    private MathUtils() {
    }

    /** Wraps value into [min, max), e.g. wrap(-90, 0, 360) is 270. */
    public static double wrap(double value, double min, double max) {
        double delta = max - min;
        double firstMod = (value - min) % delta;
        double secondMod = (firstMod + delta) % delta;
        return secondMod + min;
    }
}
