package ai.garvevel.navigation.core.utils;

/**
 * Angle and range helpers; angles are in degrees.
 */
public final class MathUtils {

  private MathUtils() {
  }

  public static double clamp(double value, double min, double max) {
    return Math.max(min, Math.min(max, value));
  }

  /**
   * Smallest difference between two angles, from 0 to 180: 350 and 10 differ by 20.
   */
  public static double differenceBetweenAngles(double alpha, double beta) {
    double phi = Math.abs(beta - alpha) % 360;
    return phi > 180 ? 360 - phi : phi;
  }

  /**
   * Wraps value into [min, max): with 0 and 360, -90 becomes 270 and 370 becomes 10.
   */
  public static double wrap(double value, double min, double max) {
    double delta = max - min;
    double firstMod = (value - min) % delta;
    double secondMod = (firstMod + delta) % delta;
    return secondMod + min;
  }
}
