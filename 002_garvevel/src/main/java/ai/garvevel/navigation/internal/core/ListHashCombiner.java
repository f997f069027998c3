/*
 * Folds a list's hashCode into a running hash as (hash + seed) * multiplier; a null list throws
 * NullPointerException.
 */
package ai.garvevel.navigation.internal.core;

import java.util.List;

/** Shared hash combining step for list values. */
public abstract class ListHashCombiner {

  public static int combineList(List<?> value, int seed, int multiplier) {
    return (value.hashCode() + seed) * multiplier;
  }
}
