/*
 * Models one configuration record from the service: an id, optional sdk and app versions, an
 * optional list of platform codes, a nested ConfigurationValue, and organisation and timestamp
 * fields. It is either built through the builder or parsed from JSON by a fresh Gson that
 * registers ConfigurationAdapterFactory, so the generated adapter handles this abstract class.
 */
package ai.garvevel.navigation.core.configurationapi;

import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;

import java.util.List;

@AutoValue
public abstract class ConfigurationResponse {

  /**
   * No defaults are set here, so build() fails unless id, value, orgId, createdAt and updatedAt
   * are all supplied; only the nullable fields may be left out.
   */
  public static ConfigurationResponse.Builder builder() {
    return new $AutoValue_ConfigurationResponse.Builder();
  }

  public abstract int id();
  @Nullable
  public abstract String sdkVersion();
  @Nullable
  public abstract String appVersion();
  @Nullable
  public abstract List<Integer> platform();
  public abstract ConfigurationValue value();
  public abstract int orgId();
  public abstract long createdAt();
  public abstract long updatedAt();

  public abstract Builder toBuilder();

  public static TypeAdapter<ConfigurationResponse> typeAdapter(Gson gson) {
    return new AutoValue_ConfigurationResponse.GsonTypeAdapter(gson);
  }

  public static ConfigurationResponse fromJson(String json) {
    GsonBuilder gsonBuilder = new GsonBuilder();
    gsonBuilder.registerTypeAdapterFactory(ConfigurationAdapterFactory.create());
    Gson gson = gsonBuilder.create();
    return gson.fromJson(json, ConfigurationResponse.class);
  }

  @AutoValue.Builder
  public abstract static class Builder {
    public abstract Builder id(int id);
    public abstract Builder sdkVersion(@Nullable String sdkVersion);
    public abstract Builder appVersion(@Nullable String appVersion);
    public abstract Builder platform(@Nullable List<Integer> platform);
    public abstract Builder value(ConfigurationValue value);
    public abstract Builder orgId(int orgId);
    public abstract Builder createdAt(long createdAt);
    public abstract Builder updatedAt(long updatedAt);
    public abstract ConfigurationResponse build();
  }
}
