/*
 * Folds one boolean's hash into a running hash as (hash + seed) * multiplier.
 */
package ai.garvevel.navigation.internal.core;

/** Shared hash combining step for boolean values. */
public abstract class BooleanHashCombiner {

  public static int combineBoolean(boolean value, int seed, int multiplier) {
    return (Boolean.hashCode(value) + seed) * multiplier;
  }
}
