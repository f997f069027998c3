/*
 * Wraps one SpeedConfig reference in a final field and holds no other state.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.navigation.core.speed.SpeedConfig;

public final class SpeedConfigHolder {
   public final SpeedConfig config;

   public SpeedConfigHolder(SpeedConfig config) {
      this.config = config;
   }
}
