/*
 * Pairs a fixed SpeedConfig with a mutable speed and active flag, which start at 0.0 and false.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.navigation.core.speed.SpeedConfig;

public final class SpeedConfigState {
   public final SpeedConfig config;
   public double speed;
   public boolean active;

   public SpeedConfigState(SpeedConfig config) {
      this.config = config;
      this.speed = (double)0.0F;
      this.active = false;
   }
}
