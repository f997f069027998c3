/*
 * Value class for ConfigurationRequestParams in the AutoValue style: fields, accessors, equals,
 * hashCode, toString, toBuilder and a Builder that refuses to build while a required property is
 * unset; only cache may stay null.
 */
package ai.garvevel.navigation.core.configurationapi;

import androidx.annotation.Nullable;

/**
 * Final class that extends ConfigurationRequestParams directly and holds the values itself.
 * Builder.build creates it.
 */
final class AutoValue_ConfigurationRequestParams extends ConfigurationRequestParams {

  private final String baseUrl;
  private final String key;
  private final String sdkVersion;
  private final String platform;
  private final String appVersion;
  private final String cache;

  AutoValue_ConfigurationRequestParams(
      String baseUrl,
      String key,
      String sdkVersion,
      String platform,
      String appVersion,
      @Nullable String cache) {
    // Checks run in field order, so when several required strings are null the exception names the
    // first of baseUrl, key, sdkVersion, platform and appVersion. cache alone is stored unchecked.
    if (baseUrl == null) {
      throw new NullPointerException("Null baseUrl");
    }
    this.baseUrl = baseUrl;
    if (key == null) {
      throw new NullPointerException("Null key");
    }
    this.key = key;
    if (sdkVersion == null) {
      throw new NullPointerException("Null sdkVersion");
    }
    this.sdkVersion = sdkVersion;
    if (platform == null) {
      throw new NullPointerException("Null platform");
    }
    this.platform = platform;
    if (appVersion == null) {
      throw new NullPointerException("Null appVersion");
    }
    this.appVersion = appVersion;
    this.cache = cache;
  }

  @Override
  public String baseUrl() {
    return baseUrl;
  }

  @Override
  public String key() {
    return key;
  }

  @Override
  public String sdkVersion() {
    return sdkVersion;
  }

  @Override
  public String platform() {
    return platform;
  }

  @Override
  public String appVersion() {
    return appVersion;
  }

  @Nullable
  @Override
  public String cache() {
    return cache;
  }

  @Override
  public String toString() {
    return "ConfigurationRequestParams{"
        + "baseUrl=" + baseUrl + ", "
        + "key=" + key + ", "
        + "sdkVersion=" + sdkVersion + ", "
        + "platform=" + platform + ", "
        + "appVersion=" + appVersion + ", "
        + "cache=" + cache
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares with any ConfigurationRequestParams through its accessors. cache gets a null-aware
    // test, so two null caches are equal and a null cache never equals a non-null one.
    if (o instanceof ConfigurationRequestParams) {
      ConfigurationRequestParams that = (ConfigurationRequestParams) o;
      return this.baseUrl.equals(that.baseUrl())
          && this.key.equals(that.key())
          && this.sdkVersion.equals(that.sdkVersion())
          && this.platform.equals(that.platform())
          && this.appVersion.equals(that.appVersion())
          && (this.cache == null ? that.cache() == null : this.cache.equals(that.cache()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the multiply-by-1000003-then-xor scheme over the same six fields that equals compares,
    // in the same order. A null cache contributes 0.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= baseUrl.hashCode();
    h$ *= 1000003;
    h$ ^= key.hashCode();
    h$ *= 1000003;
    h$ ^= sdkVersion.hashCode();
    h$ *= 1000003;
    h$ ^= platform.hashCode();
    h$ *= 1000003;
    h$ ^= appVersion.hashCode();
    h$ *= 1000003;
    h$ ^= (cache == null) ? 0 : cache.hashCode();
    return h$;
  }

  /**
   * Returns a builder preloaded with all six values, so a variant that differs in one property
   * needs only a single setter call before build. This object is unchanged.
   */
  @Override
  public ConfigurationRequestParams.Builder toBuilder() {
    return new Builder(this);
  }

  /**
   * Fields start out null, which build reads as unset for the five required properties. A null
   * cache just means no cache value.
   */
  static final class Builder extends ConfigurationRequestParams.Builder {
    private String baseUrl;
    private String key;
    private String sdkVersion;
    private String platform;
    private String appVersion;
    private String cache;
    Builder() {
    }
    /**
     * Reads through the source's accessors. When the source was built by this class, its required
     * values are non-null, so build succeeds without further calls.
     */
    private Builder(ConfigurationRequestParams source) {
      this.baseUrl = source.baseUrl();
      this.key = source.key();
      this.sdkVersion = source.sdkVersion();
      this.platform = source.platform();
      this.appVersion = source.appVersion();
      this.cache = source.cache();
    }
    @Override
    public ConfigurationRequestParams.Builder baseUrl(String baseUrl) {
      // The required setters reject null at once, so a builder field is null only if its setter
      // was never called.
      if (baseUrl == null) {
        throw new NullPointerException("Null baseUrl");
      }
      this.baseUrl = baseUrl;
      return this;
    }
    @Override
    public ConfigurationRequestParams.Builder key(String key) {
      if (key == null) {
        throw new NullPointerException("Null key");
      }
      this.key = key;
      return this;
    }
    @Override
    public ConfigurationRequestParams.Builder sdkVersion(String sdkVersion) {
      if (sdkVersion == null) {
        throw new NullPointerException("Null sdkVersion");
      }
      this.sdkVersion = sdkVersion;
      return this;
    }
    @Override
    public ConfigurationRequestParams.Builder platform(String platform) {
      if (platform == null) {
        throw new NullPointerException("Null platform");
      }
      this.platform = platform;
      return this;
    }
    @Override
    public ConfigurationRequestParams.Builder appVersion(String appVersion) {
      if (appVersion == null) {
        throw new NullPointerException("Null appVersion");
      }
      this.appVersion = appVersion;
      return this;
    }
    @Override
    public ConfigurationRequestParams.Builder cache(@Nullable String cache) {
      this.cache = cache;
      return this;
    }
    @Override
    public ConfigurationRequestParams build() {
      // Lists each unset required property. A builder with only baseUrl and key set fails with
      // "Missing required properties: sdkVersion platform appVersion".
      String missing = "";
      if (this.baseUrl == null) {
        missing += " baseUrl";
      }
      if (this.key == null) {
        missing += " key";
      }
      if (this.sdkVersion == null) {
        missing += " sdkVersion";
      }
      if (this.platform == null) {
        missing += " platform";
      }
      if (this.appVersion == null) {
        missing += " appVersion";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // cache is passed through even when null, which the constructor allows.
      return new AutoValue_ConfigurationRequestParams(
          this.baseUrl,
          this.key,
          this.sdkVersion,
          this.platform,
          this.appVersion,
          this.cache);
    }
  }

}
