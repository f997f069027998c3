/*
 * Value-class half of ConfigurationValue in the AutoValue style: fields, accessors, equals,
 * hashCode, toString and a Builder that refuses to build while a property is unset. The concrete
 * AutoValue_ConfigurationValue adds the Gson adapter.
 */
package ai.garvevel.navigation.core.configurationapi;

/**
 * Abstract, so Builder.build creates the concrete AutoValue_ConfigurationValue subclass, which
 * adds the Gson adapter.
 */
abstract class $AutoValue_ConfigurationValue extends ConfigurationValue {

  private final ConfigurationApiQueryInterval interval;
  private final java.util.List<ConfigurationMapStyle> mapStyles;
  private final int defaultStyleId;
  private final String baseUrl;

  $AutoValue_ConfigurationValue(
      ConfigurationApiQueryInterval interval,
      java.util.List<ConfigurationMapStyle> mapStyles,
      int defaultStyleId,
      String baseUrl) {
    // All three reference fields are checked, in parameter order. defaultStyleId is a primitive
    // and needs no check.
    if (interval == null) {
      throw new NullPointerException("Null interval");
    }
    this.interval = interval;
    if (mapStyles == null) {
      throw new NullPointerException("Null mapStyles");
    }
    // The mapStyles list is stored as passed, without a copy. Changes made to it afterwards show
    // in this object's equals, hashCode and toString.
    this.mapStyles = mapStyles;
    this.defaultStyleId = defaultStyleId;
    if (baseUrl == null) {
      throw new NullPointerException("Null baseUrl");
    }
    this.baseUrl = baseUrl;
  }

  @Override
  public ConfigurationApiQueryInterval interval() {
    return interval;
  }

  @Override
  public java.util.List<ConfigurationMapStyle> mapStyles() {
    return mapStyles;
  }

  @Override
  public int defaultStyleId() {
    return defaultStyleId;
  }

  @Override
  public String baseUrl() {
    return baseUrl;
  }

  @Override
  public String toString() {
    return "ConfigurationValue{"
        + "interval=" + interval + ", "
        + "mapStyles=" + mapStyles + ", "
        + "defaultStyleId=" + defaultStyleId + ", "
        + "baseUrl=" + baseUrl
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ConfigurationValue) {
      ConfigurationValue that = (ConfigurationValue) o;
      // Equality reaches into the nested objects. interval is compared through
      // ConfigurationApiQueryInterval.equals, and mapStyles through List.equals, which needs the
      // same styles in the same order.
      return this.interval.equals(that.interval())
          && this.mapStyles.equals(that.mapStyles())
          && this.defaultStyleId == that.defaultStyleId()
          && this.baseUrl.equals(that.baseUrl());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Combines the nested hashes, so two values with equal intervals and the same styles in the
    // same order hash alike. An empty mapStyles list adds the fixed List hash of 1.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= interval.hashCode();
    h$ *= 1000003;
    h$ ^= mapStyles.hashCode();
    h$ *= 1000003;
    h$ ^= defaultStyleId;
    h$ *= 1000003;
    h$ ^= baseUrl.hashCode();
    return h$;
  }

  static final class Builder extends ConfigurationValue.Builder {
    private ConfigurationApiQueryInterval interval;
    private java.util.List<ConfigurationMapStyle> mapStyles;
    /**
     * Boxed so that null marks an unset defaultStyleId, which build can then report.
     */
    private Integer defaultStyleId;
    private String baseUrl;
    Builder() {
    }
    @Override
    public ConfigurationValue.Builder interval(ConfigurationApiQueryInterval interval) {
      if (interval == null) {
        throw new NullPointerException("Null interval");
      }
      this.interval = interval;
      return this;
    }
    @Override
    public ConfigurationValue.Builder mapStyles(java.util.List<ConfigurationMapStyle> mapStyles) {
      // An empty list passes this check; only null is rejected.
      if (mapStyles == null) {
        throw new NullPointerException("Null mapStyles");
      }
      this.mapStyles = mapStyles;
      return this;
    }
    @Override
    public ConfigurationValue.Builder defaultStyleId(int defaultStyleId) {
      this.defaultStyleId = defaultStyleId;
      return this;
    }
    @Override
    public ConfigurationValue.Builder baseUrl(String baseUrl) {
      if (baseUrl == null) {
        throw new NullPointerException("Null baseUrl");
      }
      this.baseUrl = baseUrl;
      return this;
    }
    @Override
    public ConfigurationValue build() {
      // Names every unset property. With only baseUrl set, the message is "Missing required
      // properties: interval mapStyles defaultStyleId".
      String missing = "";
      if (this.interval == null) {
        missing += " interval";
      }
      if (this.mapStyles == null) {
        missing += " mapStyles";
      }
      if (this.defaultStyleId == null) {
        missing += " defaultStyleId";
      }
      if (this.baseUrl == null) {
        missing += " baseUrl";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ConfigurationValue(
          this.interval,
          this.mapStyles,
          this.defaultStyleId,
          this.baseUrl);
    }
  }

}
