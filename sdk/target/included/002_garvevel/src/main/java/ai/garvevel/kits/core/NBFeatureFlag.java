/*
 * Hard-coded switches that report the configuration service, instrumentation and
 * travelled-location tracking as on, since every method always returns true.
 */
package ai.garvevel.kits.core;

public class NBFeatureFlag {
  public static boolean isConfigurationServiceEnabled() {
    return true; // this enable all configurations service by default
  }

  public static boolean isInstrumentationEnabled() {
    return true; //this enable the instrumentation service
  }

  public static boolean isTravelledLocationEnabled() {
    return true;
  }
}
