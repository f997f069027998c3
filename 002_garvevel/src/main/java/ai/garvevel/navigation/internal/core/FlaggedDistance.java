/*
 * Immutable pair of a boolean flag and a distance, stored with no validation.
 */
package ai.garvevel.navigation.internal.core;

public final class FlaggedDistance {
   public final boolean flag;
   public final double distance;

   public FlaggedDistance(boolean flag, double distance) {
      this.flag = flag;
      this.distance = distance;
   }
}
