/*
 * Value-class half of ConfigurationMapStyle in the AutoValue style: fields, accessors, equals,
 * hashCode, toString and a Builder that refuses to build while a property is unset.
 */
package ai.garvevel.navigation.core.configurationapi;

/**
 * Abstract, so Builder.build returns the concrete AutoValue_ConfigurationMapStyle subclass, which
 * also holds the Gson adapter.
 */
abstract class $AutoValue_ConfigurationMapStyle extends ConfigurationMapStyle {

  private final int styleId;
  private final String styleBright;
  private final String styleDark;
  private final String styleSatellite;

  $AutoValue_ConfigurationMapStyle(
      int styleId,
      String styleBright,
      String styleDark,
      String styleSatellite) {
    // styleId is a primitive and needs no check. The three strings are checked in the order
    // styleBright, styleDark, styleSatellite, so the exception names the first null one met.
    this.styleId = styleId;
    if (styleBright == null) {
      throw new NullPointerException("Null styleBright");
    }
    this.styleBright = styleBright;
    if (styleDark == null) {
      throw new NullPointerException("Null styleDark");
    }
    this.styleDark = styleDark;
    if (styleSatellite == null) {
      throw new NullPointerException("Null styleSatellite");
    }
    this.styleSatellite = styleSatellite;
  }

  @Override
  public int styleId() {
    return styleId;
  }

  @Override
  public String styleBright() {
    return styleBright;
  }

  @Override
  public String styleDark() {
    return styleDark;
  }

  @Override
  public String styleSatellite() {
    return styleSatellite;
  }

  @Override
  public String toString() {
    return "ConfigurationMapStyle{"
        + "styleId=" + styleId + ", "
        + "styleBright=" + styleBright + ", "
        + "styleDark=" + styleDark + ", "
        + "styleSatellite=" + styleSatellite
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares against any ConfigurationMapStyle through its accessors. The string fields are
    // never null here, so equals is called on them without a guard.
    if (o instanceof ConfigurationMapStyle) {
      ConfigurationMapStyle that = (ConfigurationMapStyle) o;
      return this.styleId == that.styleId()
          && this.styleBright.equals(that.styleBright())
          && this.styleDark.equals(that.styleDark())
          && this.styleSatellite.equals(that.styleSatellite());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same multiply-by-1000003-then-xor scheme over the same four fields that equals
    // compares, in the same order, so equal objects hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= styleId;
    h$ *= 1000003;
    h$ ^= styleBright.hashCode();
    h$ *= 1000003;
    h$ ^= styleDark.hashCode();
    h$ *= 1000003;
    h$ ^= styleSatellite.hashCode();
    return h$;
  }

  static final class Builder extends ConfigurationMapStyle.Builder {
    /**
     * Boxed so that null can mean unset. build uses that to report a missing styleId, which an int
     * defaulting to 0 could not show.
     */
    private Integer styleId;
    private String styleBright;
    private String styleDark;
    private String styleSatellite;
    Builder() {
    }
    @Override
    public ConfigurationMapStyle.Builder styleId(int styleId) {
      this.styleId = styleId;
      return this;
    }
    @Override
    public ConfigurationMapStyle.Builder styleBright(String styleBright) {
      // Null is rejected at once here. A builder string field can therefore be null only because
      // its setter was never called.
      if (styleBright == null) {
        throw new NullPointerException("Null styleBright");
      }
      this.styleBright = styleBright;
      return this;
    }
    @Override
    public ConfigurationMapStyle.Builder styleDark(String styleDark) {
      if (styleDark == null) {
        throw new NullPointerException("Null styleDark");
      }
      this.styleDark = styleDark;
      return this;
    }
    @Override
    public ConfigurationMapStyle.Builder styleSatellite(String styleSatellite) {
      if (styleSatellite == null) {
        throw new NullPointerException("Null styleSatellite");
      }
      this.styleSatellite = styleSatellite;
      return this;
    }
    @Override
    public ConfigurationMapStyle build() {
      // Reports every unset property in one message. With only styleId set, it reads "Missing
      // required properties: styleBright styleDark styleSatellite".
      String missing = "";
      if (this.styleId == null) {
        missing += " styleId";
      }
      if (this.styleBright == null) {
        missing += " styleBright";
      }
      if (this.styleDark == null) {
        missing += " styleDark";
      }
      if (this.styleSatellite == null) {
        missing += " styleSatellite";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Every field is known to be non-null at this point, so unboxing styleId cannot throw.
      return new AutoValue_ConfigurationMapStyle(
          this.styleId,
          this.styleBright,
          this.styleDark,
          this.styleSatellite);
    }
  }

}
