/*
 * Defines the immutable map style value, with a numeric styleId and three URL templates for
 * bright, dark and satellite display. It is built through the nested Builder, and the class
 * exposes a Gson adapter and a one-call JSON parser for it.
 */
package ai.garvevel.navigation.core.configurationapi;

import a.a.a.a.b;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;

@AutoValue
public abstract class ConfigurationMaptilerStyle extends ConfigurationMapStyle {
  /**
   * Presets styleId 1 and three templates. Each template has two %s slots, one before the path and
   * one after key=. Callers may override any of them before build().
   */
  public static ConfigurationMaptilerStyle.Builder builder() {
    return new $AutoValue_ConfigurationMaptilerStyle.Builder()
      .styleId(1)
      .styleBright("%smaps/streets/style.json?key=%s")
      .styleDark("%smaps/dark/style.json?key=%s")
      .styleSatellite("%smaps/hybrid/style.json?key=%s");
  }
  public static TypeAdapter<ConfigurationMaptilerStyle> typeAdapter(Gson gson) {
    return new AutoValue_ConfigurationMaptilerStyle.GsonTypeAdapter(gson);
  }

  /**
   * Creates a new Gson on every call, with the factory returned by b.a() registered, then parses
   * the whole string as this type.
   */
  public static ConfigurationMaptilerStyle fromJson(String json) {
    GsonBuilder gsonBuilder = new GsonBuilder();
    gsonBuilder.registerTypeAdapterFactory(b.a());
    Gson gson = gsonBuilder.create();
    return gson.fromJson(json, ConfigurationMaptilerStyle.class);
  }

  @AutoValue.Builder
  public abstract static class Builder {
    public abstract ConfigurationMaptilerStyle.Builder styleId(int styleId);
    public abstract ConfigurationMaptilerStyle.Builder styleBright(String styleBright);
    public abstract ConfigurationMaptilerStyle.Builder styleDark(String styleDark);
    public abstract ConfigurationMaptilerStyle.Builder styleSatellite(String styleSatellite);

    public abstract ConfigurationMaptilerStyle build();
  }
}
