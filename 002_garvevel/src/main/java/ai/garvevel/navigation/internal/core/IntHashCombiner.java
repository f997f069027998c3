/*
 * Folds one int into a running hash as (value + seed) * multiplier.
 */
package ai.garvevel.navigation.internal.core;

/** Shared hash combining step for int values. */
public abstract class IntHashCombiner {

  public static int combineInt(int value, int seed, int multiplier) {
    return (Integer.hashCode(value) + seed) * multiplier;
  }
}
