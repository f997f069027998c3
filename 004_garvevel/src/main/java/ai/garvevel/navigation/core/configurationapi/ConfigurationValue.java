package ai.garvevel.navigation.core.configurationapi;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The "value" part of the configuration reply: how often to query the configuration api, the map
 * styles on offer, which of them is the default and the base URL the style templates are filled
 * with.
 */
public abstract class ConfigurationValue {

  /**
   * Defaults for keys the reply leaves out: the default query interval, no map styles, style id 0
   * and the configuration api's own base URL.
   */
  public static ConfigurationValue.Builder builder() {
    return new $AutoValue_ConfigurationValue.Builder()
      .interval(ConfigurationApiQueryInterval.builder().build())
      .mapStyles(new ArrayList<>())
      .defaultStyleId(0)
      .baseUrl(ConfigurationApiConstants.CONFIGURATION_API_BASE_URL);
  }

  public abstract ConfigurationApiQueryInterval interval();
  public abstract List<ConfigurationMapStyle> mapStyles();
  public abstract int defaultStyleId();
  public abstract String baseUrl();

  public static TypeAdapter<ConfigurationValue> typeAdapter(Gson gson) {
    return new AutoValue_ConfigurationValue.GsonTypeAdapter(gson);
  }

  public abstract static class Builder {
    public abstract Builder interval(ConfigurationApiQueryInterval interval);
    public abstract Builder mapStyles(List<ConfigurationMapStyle> mapStyles);
    public abstract Builder defaultStyleId(int defaultStyleId);
    public abstract Builder baseUrl(String baseUrl);
    public abstract ConfigurationValue build();
  }
}
