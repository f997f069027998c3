/*
 * Value-class half of ConfigurationResponse in the AutoValue style: fields, accessors, equals,
 * hashCode, toString, toBuilder and a Builder that refuses to build while a required property is
 * unset. The concrete AutoValue_ConfigurationResponse adds the Gson adapter.
 */
package ai.garvevel.navigation.core.configurationapi;

import androidx.annotation.Nullable;

/**
 * Abstract, so Builder.build creates the concrete AutoValue_ConfigurationResponse subclass, which
 * adds the Gson adapter.
 */
abstract class $AutoValue_ConfigurationResponse extends ConfigurationResponse {

  private final int id;
  private final String sdkVersion;
  private final String appVersion;
  /**
   * The list reference is stored as passed, without a copy. Later changes to that list show up in
   * equals, hashCode and toString.
   */
  private final java.util.List<Integer> platform;
  private final ConfigurationValue value;
  private final int orgId;
  private final long createdAt;
  private final long updatedAt;

  $AutoValue_ConfigurationResponse(
      int id,
      @Nullable String sdkVersion,
      @Nullable String appVersion,
      @Nullable java.util.List<Integer> platform,
      ConfigurationValue value,
      int orgId,
      long createdAt,
      long updatedAt) {
    // Only value is guarded. sdkVersion, appVersion and platform may be null, and the numeric
    // fields are primitives.
    this.id = id;
    this.sdkVersion = sdkVersion;
    this.appVersion = appVersion;
    this.platform = platform;
    if (value == null) {
      throw new NullPointerException("Null value");
    }
    this.value = value;
    this.orgId = orgId;
    this.createdAt = createdAt;
    this.updatedAt = updatedAt;
  }

  @Override
  public int id() {
    return id;
  }

  @Nullable
  @Override
  public String sdkVersion() {
    return sdkVersion;
  }

  @Nullable
  @Override
  public String appVersion() {
    return appVersion;
  }

  @Nullable
  @Override
  public java.util.List<Integer> platform() {
    return platform;
  }

  @Override
  public ConfigurationValue value() {
    return value;
  }

  @Override
  public int orgId() {
    return orgId;
  }

  @Override
  public long createdAt() {
    return createdAt;
  }

  @Override
  public long updatedAt() {
    return updatedAt;
  }

  @Override
  public String toString() {
    return "ConfigurationResponse{"
        + "id=" + id + ", "
        + "sdkVersion=" + sdkVersion + ", "
        + "appVersion=" + appVersion + ", "
        + "platform=" + platform + ", "
        + "value=" + value + ", "
        + "orgId=" + orgId + ", "
        + "createdAt=" + createdAt + ", "
        + "updatedAt=" + updatedAt
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Nullable fields use a null-aware test, so two nulls match and a null never matches a
    // non-null. value is never null here, so it is compared directly.
    if (o instanceof ConfigurationResponse) {
      ConfigurationResponse that = (ConfigurationResponse) o;
      return this.id == that.id()
          && (this.sdkVersion == null ? that.sdkVersion() == null : this.sdkVersion.equals(that.sdkVersion()))
          && (this.appVersion == null ? that.appVersion() == null : this.appVersion.equals(that.appVersion()))
          && (this.platform == null ? that.platform() == null : this.platform.equals(that.platform()))
          && this.value.equals(that.value())
          && this.orgId == that.orgId()
          && this.createdAt == that.createdAt()
          && this.updatedAt == that.updatedAt();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // A null nullable field adds 0. Each long is folded to an int by xoring its high and low
    // halves. For example, createdAt 0x100000002 gives (int)(1 ^ 0x100000002) = (int)0x100000003 =
    // 3.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id;
    h$ *= 1000003;
    h$ ^= (sdkVersion == null) ? 0 : sdkVersion.hashCode();
    h$ *= 1000003;
    h$ ^= (appVersion == null) ? 0 : appVersion.hashCode();
    h$ *= 1000003;
    h$ ^= (platform == null) ? 0 : platform.hashCode();
    h$ *= 1000003;
    h$ ^= value.hashCode();
    h$ *= 1000003;
    h$ ^= orgId;
    h$ *= 1000003;
    h$ ^= (int) ((createdAt >>> 32) ^ createdAt);
    h$ *= 1000003;
    h$ ^= (int) ((updatedAt >>> 32) ^ updatedAt);
    return h$;
  }

  /**
   * Returns a builder filled with every value of this object, so build can be called right away or
   * after changing a few properties. This object itself stays unchanged.
   */
  @Override
  public ConfigurationResponse.Builder toBuilder() {
    return new Builder(this);
  }

  static final class Builder extends ConfigurationResponse.Builder {
    /**
     * Boxed numeric fields let null stand for unset. The nullable strings and the list use null
     * both for unset and for an explicit null, and build accepts either.
     */
    private Integer id;
    private String sdkVersion;
    private String appVersion;
    private java.util.List<Integer> platform;
    private ConfigurationValue value;
    private Integer orgId;
    private Long createdAt;
    private Long updatedAt;
    Builder() {
    }
    /**
     * Reads through the accessors, so any ConfigurationResponse can be the source. The primitive
     * values are boxed into the fields.
     */
    private Builder(ConfigurationResponse source) {
      this.id = source.id();
      this.sdkVersion = source.sdkVersion();
      this.appVersion = source.appVersion();
      this.platform = source.platform();
      this.value = source.value();
      this.orgId = source.orgId();
      this.createdAt = source.createdAt();
      this.updatedAt = source.updatedAt();
    }
    @Override
    public ConfigurationResponse.Builder id(int id) {
      this.id = id;
      return this;
    }
    @Override
    public ConfigurationResponse.Builder sdkVersion(@Nullable String sdkVersion) {
      this.sdkVersion = sdkVersion;
      return this;
    }
    @Override
    public ConfigurationResponse.Builder appVersion(@Nullable String appVersion) {
      this.appVersion = appVersion;
      return this;
    }
    @Override
    public ConfigurationResponse.Builder platform(@Nullable java.util.List<Integer> platform) {
      this.platform = platform;
      return this;
    }
    @Override
    public ConfigurationResponse.Builder value(ConfigurationValue value) {
      if (value == null) {
        throw new NullPointerException("Null value");
      }
      this.value = value;
      return this;
    }
    @Override
    public ConfigurationResponse.Builder orgId(int orgId) {
      this.orgId = orgId;
      return this;
    }
    @Override
    public ConfigurationResponse.Builder createdAt(long createdAt) {
      this.createdAt = createdAt;
      return this;
    }
    @Override
    public ConfigurationResponse.Builder updatedAt(long updatedAt) {
      this.updatedAt = updatedAt;
      return this;
    }
    @Override
    public ConfigurationResponse build() {
      // Only id, value, orgId, createdAt and updatedAt are required. A fresh builder with none of
      // them set fails with "Missing required properties: id value orgId createdAt updatedAt".
      String missing = "";
      if (this.id == null) {
        missing += " id";
      }
      if (this.value == null) {
        missing += " value";
      }
      if (this.orgId == null) {
        missing += " orgId";
      }
      if (this.createdAt == null) {
        missing += " createdAt";
      }
      if (this.updatedAt == null) {
        missing += " updatedAt";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ConfigurationResponse(
          this.id,
          this.sdkVersion,
          this.appVersion,
          this.platform,
          this.value,
          this.orgId,
          this.createdAt,
          this.updatedAt);
    }
  }

}
