/*
 * Immutable AutoValue holder for the parameters of a configuration request. builder() pre-fills
 * the base URL, the access key from Garvevel, the navigation SDK version, the platform and the
 * host app's version, so only the optional cache is left to the caller. toBuilder() gives a copy
 * that can be changed field by field.
 */
package ai.garvevel.navigation.core.configurationapi;

import ai.garvevel.maps.NBStrictMode;
import ai.garvevel.maps.Garvevel;
import ai.garvevel.navigation.core.BuildConfig;

import android.content.Context;
import android.content.pm.PackageInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class ConfigurationRequestParams {

    @NonNull
    public abstract String baseUrl();

    @NonNull
    public abstract String key();

    @NonNull
    public abstract String sdkVersion();

    @NonNull
    public abstract String platform();

    @NonNull
    public abstract String appVersion();

    @Nullable
    public abstract String cache();

    @NonNull
    public abstract Builder toBuilder();

    public static ConfigurationRequestParams.Builder builder() {
        String key = Garvevel.getAccessKey();
        assert key != null;
        // The snapshot suffix is dropped so a development build still reports a release-style
        // version, e.g. "1.3.4-SNAPSHOT" becomes "1.3.4".
        String version = BuildConfig.NBMAP_NAVIGATION_VERSION_NAME.replace("-SNAPSHOT", "");

        return new AutoValue_ConfigurationRequestParams.Builder()
                .baseUrl("https://api.navigation.example")
                .key(key)
                .sdkVersion(version)
                .platform("2")
                .appVersion(getAppVersion());
    }

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder baseUrl(@NonNull String baseUrl);

        public abstract Builder key(@NonNull String key);

        public abstract Builder sdkVersion(@NonNull String sdkVersion);

        public abstract Builder platform(@NonNull String platform);

        public abstract Builder appVersion(@NonNull String appVersion);

        public abstract Builder cache(String cache);

        public abstract ConfigurationRequestParams build();
    }

    /**
     * Reads the host app's versionName through the package manager. If the lookup throws, the
     * exception goes to NBStrictMode and an empty string is returned, so builder() can still
     * supply a value.
     */
    private static String getAppVersion() {
        Context context = Garvevel.getApplicationContext();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception exception) {
            NBStrictMode.strictModeViolation(exception);
            return "";
        }
    }
}
