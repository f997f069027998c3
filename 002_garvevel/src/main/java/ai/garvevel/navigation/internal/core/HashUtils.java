/*
 * Mixes a string's hash into a running hash as multiplier × (hash + str.hashCode()).
 */
package ai.garvevel.navigation.internal.core;

public abstract class HashUtils {
  public static int combineHash(String str, int hash, int multiplier) {
    return multiplier * (hash + str.hashCode());
  }
}
