/*
 * Supplies NBService with the configuration request: a Builder holds one
 * ConfigurationRequestParams, build() wraps it in the service, and the three overrides derive the
 * base URL, the Gson setup and the call from those same params, so every field of the request
 * comes from one object.
 */
package ai.garvevel.navigation.core.configurationapi;

import ai.garvevel.kits.core.NBService;

import com.google.gson.GsonBuilder;

import retrofit2.Call;

/**
 * Requests the SDK configuration described by one ConfigurationRequestParams from its base URL.
 * The reply is parsed with ConfigurationAdapterFactory.
 */
public final class NBConfigurationService extends NBService<ConfigurationResponse, NBConfigurationAPI> {

  private final ConfigurationRequestParams params;

  private NBConfigurationService(ConfigurationRequestParams params) {
    super(NBConfigurationAPI.class);
    this.params = params;
  }

  public static Builder builder(ConfigurationRequestParams params) {
    return new Builder(params);
  }

  @Override
  protected String baseUrl() {
    return params.baseUrl();
  }

  @Override
  protected GsonBuilder getGsonBuilder() {
    // Adds the factory to the base builder instead of replacing it, so the inherited Gson settings
    // stay and the configuration models parse through their own adapters.
    return super.getGsonBuilder().registerTypeAdapterFactory(ConfigurationAdapterFactory.create());
  }

  @Override
  protected Call<ConfigurationResponse> initializeCall() {
    return getService().getConfiguration(params.key(), params.sdkVersion(), params.platform(),
        params.appVersion(), params.cache());
  }

  public static final class Builder {
    private final ConfigurationRequestParams params;

    private Builder(ConfigurationRequestParams params) {
      this.params = params;
    }

    public NBConfigurationService build() {
      return new NBConfigurationService(params);
    }
  }
}
