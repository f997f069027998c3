/*
 * Defines the immutable map style value, with styleId and three URL templates for bright, dark and
 * satellite display, built through the nested Builder. It also offers a Gson adapter and a
 * one-call JSON parser.
 */
package ai.garvevel.navigation.core.configurationapi;

import a.a.a.a.b;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;

@AutoValue
public abstract class ConfigurationTomtomStyle extends ConfigurationMapStyle {
  /**
   * Presets styleId 2 and three templates, each with one %s slot ahead of the path and one after
   * key=. Their query strings also choose the map, incident and flow layers in light or dark
   * variants. The satellite template reuses the light incident and flow layers.
   */
  public static ConfigurationTomtomStyle.Builder builder() {
    return new $AutoValue_ConfigurationTomtomStyle.Builder()
      .styleId(2)
      .styleBright("%stt/style/1/style/22.2.1-9?map=2/basic_street-light&traffic_incidents=2/incidents_light&traffic_flow=2/flow_relative-light&key=%s")
      .styleDark("%stt/style/1/style/22.2.1-9?map=2/basic_street-dark&traffic_incidents=2/incidents_dark&traffic_flow=2/flow_relative-dark&key=%s")
      .styleSatellite("%stt/style/1/style/22.2.1-9?map=2/basic_street-satellite&traffic_incidents=2/incidents_light&traffic_flow=2/flow_relative-light&key=%s");
  }
  public static TypeAdapter<ConfigurationTomtomStyle> typeAdapter(Gson gson) {
    return new AutoValue_ConfigurationTomtomStyle.GsonTypeAdapter(gson);
  }

  /**
   * Builds a fresh Gson on each call, with the factory from b.a() registered, and parses the full
   * string into this type. The per-call setup repeats for every parse.
   */
  public static ConfigurationTomtomStyle fromJson(String json) {
    GsonBuilder gsonBuilder = new GsonBuilder();
    gsonBuilder.registerTypeAdapterFactory(b.a());
    Gson gson = gsonBuilder.create();
    return gson.fromJson(json, ConfigurationTomtomStyle.class);
  }

  @AutoValue.Builder
  public abstract static class Builder {
    public abstract ConfigurationTomtomStyle.Builder styleId(int styleId);
    public abstract ConfigurationTomtomStyle.Builder styleBright(String styleBright);
    public abstract ConfigurationTomtomStyle.Builder styleDark(String styleDark);
    public abstract ConfigurationTomtomStyle.Builder styleSatellite(String styleSatellite);

    public abstract ConfigurationTomtomStyle build();
  }
}
