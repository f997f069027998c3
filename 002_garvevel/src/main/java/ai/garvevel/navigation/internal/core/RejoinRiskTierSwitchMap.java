/*
 * Builds a lookup table from RejoinRiskTier ordinals to the case numbers 1 to 4, so a switch can
 * branch on a dense int instead of the enum. Any constant that cannot be resolved at run time
 * leaves its slot at 0.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.navigation.core.offline.RejoinRiskTier;

public abstract class RejoinRiskTierSwitchMap {
   /**
    * Indexed by ordinal(). For example, UNKNOWN.ordinal() reads 4 and ORDINARY.ordinal() reads 1.
    */
   public static final int[] $SwitchMap$ai$garvevel$navigation$core$offline$RejoinRiskTier;

   static {
      int[] map = new int[RejoinRiskTier.values().length];

      try {
         map[RejoinRiskTier.ORDINARY.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         map[RejoinRiskTier.SIMPLE_TRANSITION.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         map[RejoinRiskTier.COMPOUND_TRANSITION.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }

      try {
         map[RejoinRiskTier.UNKNOWN.ordinal()] = 4;
      } catch (NoSuchFieldError e) {
      }

      $SwitchMap$ai$garvevel$navigation$core$offline$RejoinRiskTier = map;
   }
}
