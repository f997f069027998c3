/*
 * One named text value reported with an event, serialized by Gson as {"name":..,"value":..}.
 */
package ai.garvevel.navigation.core.instrumentation;

public class NBInstrumentationAttribute {
  private final String name;
  private final String value;

  public NBInstrumentationAttribute(String name, String value) {
    this.name = name;
    this.value = value;
  }
}
