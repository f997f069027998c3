/*
 * Holds the map style settings of a configuration as an immutable AutoValue type: a numeric id
 * plus bright, dark and satellite style strings. Instances come from the builder, which pre-fills
 * every property, or from JSON through Gson, which reaches the generated type adapter via
 * ConfigurationAdapterFactory.
 */
package ai.garvevel.navigation.core.configurationapi;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

@AutoValue
public abstract class ConfigurationMapStyle {

  /**
   * Every property gets a default, so build() succeeds even when the caller sets nothing. Each
   * style default starts with a %s placeholder, so the stored value is a format pattern rather
   * than a finished address.
   */
  public static ConfigurationMapStyle.Builder builder() {
    return new $AutoValue_ConfigurationMapStyle.Builder()
      .styleId(0)
      .styleBright("%s/tt/style/1/style/22.2.1-9?map=2/basic_street-light")
      .styleDark("%s/tt/style/1/style/22.2.1-9?map=2/basic_street-dark")
      .styleSatellite("%s/tt/style/1/style/22.2.1-9?map=2/basic_street-satellite");
  }

  public abstract int styleId();
  public abstract String styleBright();
  public abstract String styleDark();
  public abstract String styleSatellite();

  public static TypeAdapter<ConfigurationMapStyle> typeAdapter(Gson gson) {
    return new AutoValue_ConfigurationMapStyle.GsonTypeAdapter(gson);
  }

  public static ConfigurationMapStyle fromJson(String json) {
    GsonBuilder gsonBuilder = new GsonBuilder();
    gsonBuilder.registerTypeAdapterFactory(ConfigurationAdapterFactory.create());
    Gson gson = gsonBuilder.create();
    return gson.fromJson(json, ConfigurationMapStyle.class);
  }

  public static List<ConfigurationMapStyle> listFromJson(String json) {
    GsonBuilder gsonBuilder = new GsonBuilder();
    gsonBuilder.registerTypeAdapterFactory(ConfigurationAdapterFactory.create());
    Gson gson = gsonBuilder.create();
    // The anonymous TypeToken subclass keeps the ArrayList element type that erasure would drop,
    // so Gson builds each element through the registered factory.
    Type listType = new TypeToken<ArrayList<ConfigurationMapStyle>>(){}.getType();
    return gson.fromJson(json, listType);
  }

  @AutoValue.Builder
  public abstract static class Builder {
    public abstract Builder styleId(int styleId);
    public abstract Builder styleBright(String styleBright);
    public abstract Builder styleDark(String styleDark);
    public abstract Builder styleSatellite(String styleSatellite);
    public abstract ConfigurationMapStyle build();
  }
}
