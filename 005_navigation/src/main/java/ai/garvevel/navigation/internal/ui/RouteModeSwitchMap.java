package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.core.offline.RouteMode;

/**
 * Maps {@link RouteMode} ordinals to switch case indices.
 */
public abstract class RouteModeSwitchMap {
  /**
   * Sized from the runtime enum so every ordinal indexes in range; a slot left at 0 marks an
   * unmapped mode.
   */
  public static final int[] ROUTE_MODE_CASES = new int[RouteMode.values().length];

  static {
    // Each lookup is guarded on its own, so a constant missing from the runtime enum leaves only
    // its slot at 0.
    try {
      ROUTE_MODE_CASES[RouteMode.ONLINE_ONLY.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
      // constant missing at runtime
    }
    try {
      ROUTE_MODE_CASES[RouteMode.OFFLINE_ONLY.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
      // constant missing at runtime
    }
    try {
      ROUTE_MODE_CASES[RouteMode.ONLINE_PREFERRED.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
      // constant missing at runtime
    }
    try {
      ROUTE_MODE_CASES[RouteMode.OFFLINE_PREFERRED.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
      // constant missing at runtime
    }
    try {
      ROUTE_MODE_CASES[RouteMode.SMART.ordinal()] = 5;
    } catch (NoSuchFieldError e) {
      // constant missing at runtime
    }
  }
}
