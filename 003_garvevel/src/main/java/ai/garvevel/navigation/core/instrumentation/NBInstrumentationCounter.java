/*
 * One named number reported with an event, serialized by Gson as {"name":..,"value":..}.
 */
package ai.garvevel.navigation.core.instrumentation;

public class NBInstrumentationCounter {
  private final String name;
  private final double value;

  public NBInstrumentationCounter(String name, double value) {
    this.name = name;
    this.value = value;
  }
}
