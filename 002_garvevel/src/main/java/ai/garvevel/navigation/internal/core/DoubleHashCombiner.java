/*
 * Folds one double's hash into a running hash as (hash + seed) * multiplier.
 */
package ai.garvevel.navigation.internal.core;

/** Shared hash combining step for double values. */
public abstract class DoubleHashCombiner {

  public static int combineDouble(double value, int seed, int multiplier) {
    return (Double.hashCode(value) + seed) * multiplier;
  }
}
