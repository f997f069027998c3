package ai.garvevel.navigation.core.configurationapi;

import ai.garvevel.maps.NBStrictMode;
import ai.garvevel.maps.Garvevel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;

/**
 * Query parameters for the configuration request. The builder fills every required field, leaving
 * only cache unset.
 */
@AutoValue
public abstract class ConfigurationRequestParams {

  public static ConfigurationRequestParams.Builder builder() {
    // Java assertions are disabled unless switched on at runtime, so normally this line does not
    // reject a null key.
    assert Garvevel.getAccessKey() != null;
    String apiVersion = "1.3.9";
    // Strips "-SNAPSHOT" so pre-release builds report the plain version.
    apiVersion = apiVersion.replace("-SNAPSHOT", "");
    return new AutoValue_ConfigurationRequestParams.Builder()
      .baseUrl("https://api.garvevel.io")
      .key(Garvevel.getAccessKey())
      .sdkVersion(apiVersion)
      .platform(String.valueOf(2))
      .appVersion(getAppVersion());
  }

  @NonNull
  public abstract String baseUrl();

  /**
   * The garvevel API access key.
   *
   * @return A string which contains the API access key
   */
  @NonNull
  public abstract String key();

  /**
   * The Sdk version in the format of major.minor.something.
   *
   * @return the sdk version in the format of major.minor.something
   */
  @NonNull
  public abstract String sdkVersion();

  /**
   * The platform code; the builder sets 2.
   *
   * @return the platform
   */
  @NonNull
  public abstract String platform();

   /**
   * The Application version in the format of major.minor.something.
   *
   * @return the application version in the format of major.minor.something
   */
  @NonNull
  public abstract String appVersion();

  /**
   * The Id of the cached response sent back when last called
   *
   * @return the cached id so that only if change occurs after the cache time then new response is sent back
   */

  @Nullable
  public abstract String cache();

  /**
   * Returns an empty string when the package lookup fails, after reporting the error through
   * NBStrictMode.
   */
  private static String getAppVersion() {
    Context context = Garvevel.getApplicationContext();
    try {
      PackageManager packageManager = context.getPackageManager();
      PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
      return packageInfo.versionName;
    } catch (Exception error) {
      NBStrictMode.strictModeViolation(error);
    }
    return "";
  }

  /**
   * The AutoValue Builder for the parent class ConfigurationRequestParams.
   */
  @AutoValue.Builder
  public abstract static class Builder {

    public abstract Builder baseUrl(@NonNull String baseUrl);
    public abstract Builder key(@NonNull String key);
    public abstract Builder sdkVersion(@NonNull String sdkVersion);
    public abstract Builder platform(@NonNull String platform);
    public abstract Builder appVersion(@NonNull String appVersion);
    /**
     * Stays null unless the fetcher has a stored cache id.
     */
    public abstract Builder cache(String cache);

    public abstract ConfigurationRequestParams build();
  }

  // Returns a Builder prepopulated with this instance's values
  @NonNull
  public abstract Builder toBuilder();

}
