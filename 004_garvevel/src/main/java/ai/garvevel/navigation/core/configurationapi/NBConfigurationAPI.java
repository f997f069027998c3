package ai.garvevel.navigation.core.configurationapi;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Interface for the configuration api. A null cache is left out of the query; when it is sent and
 * nothing changed since, the server answers 204 without a body.
 */
public interface NBConfigurationAPI {

  @GET("configuration/json")
  Call<ConfigurationResponse> getConfiguration(@Query("key") String key,
      @Query("sdkVersion") String sdkVersion,
      @Query("platform") String platform,
      @Query("appVersion") String appVersion,
      @Query("cache") String cache);
}
