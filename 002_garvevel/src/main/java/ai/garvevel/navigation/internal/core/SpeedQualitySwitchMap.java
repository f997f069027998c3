/*
 * Maps SpeedQuality ordinals to the case numbers EXCELLENT=1 through POOR=4, so a switch can
 * branch on an int.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.navigation.core.speed.SpeedQuality;

public abstract class SpeedQualitySwitchMap {
   public static final int[] $SwitchMap$ai$garvevel$navigation$core$speed$SpeedQuality;

   static {
      int[] map = new int[SpeedQuality.values().length];

      // Each assignment sits in its own try block. A constant that fails to resolve leaves its
      // slot at 0 without stopping the assignments after it.
      try {
         map[SpeedQuality.EXCELLENT.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         map[SpeedQuality.GOOD.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         map[SpeedQuality.FAIR.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }

      try {
         map[SpeedQuality.POOR.ordinal()] = 4;
      } catch (NoSuchFieldError e) {
      }

      $SwitchMap$ai$garvevel$navigation$core$speed$SpeedQuality = map;
   }
}
