/*
 * Value-class half of ConfigurationApiQueryInterval in the AutoValue style: fields, accessors,
 * equals, hashCode, toString and a Builder that refuses to build while a property is unset.
 */
package ai.garvevel.navigation.core.configurationapi;

/**
 * Abstract, so instances come only from the concrete subclass
 * AutoValue_ConfigurationApiQueryInterval, which Builder.build creates and which also holds the
 * Gson adapter.
 */
abstract class $AutoValue_ConfigurationApiQueryInterval extends ConfigurationApiQueryInterval {

  private final int queryInterval;
  private final String unit;

  $AutoValue_ConfigurationApiQueryInterval(
      int queryInterval,
      String unit) {
    this.queryInterval = queryInterval;
    // Only unit needs a guard, because queryInterval is a primitive int and cannot be null.
    if (unit == null) {
      throw new NullPointerException("Null unit");
    }
    this.unit = unit;
  }

  @Override
  public int queryInterval() {
    return queryInterval;
  }

  @Override
  public String unit() {
    return unit;
  }

  @Override
  public String toString() {
    return "ConfigurationApiQueryInterval{"
        + "queryInterval=" + queryInterval + ", "
        + "unit=" + unit
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any ConfigurationApiQueryInterval and reads the other side through its accessors.
    // Objects of different implementations with the same values therefore compare equal. No null
    // guard is needed on unit, because the constructor already forbids null.
    if (o instanceof ConfigurationApiQueryInterval) {
      ConfigurationApiQueryInterval that = (ConfigurationApiQueryInterval) o;
      return this.queryInterval == that.queryInterval()
          && this.unit.equals(that.unit());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds the fields in declaration order by multiplying by 1000003 and then xoring in each
    // field. For queryInterval 5 the first step gives 1000003 ^ 5 = 1000006. Later multiplications
    // wrap on int overflow.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= queryInterval;
    h$ *= 1000003;
    h$ ^= unit.hashCode();
    return h$;
  }

  static final class Builder extends ConfigurationApiQueryInterval.Builder {
    /**
     * Boxed so that null marks an unset value. An int would default to 0, and build could not tell
     * it from an explicit 0.
     */
    private Integer queryInterval;
    private String unit;
    Builder() {
    }
    @Override
    public ConfigurationApiQueryInterval.Builder queryInterval(int queryInterval) {
      this.queryInterval = queryInterval;
      return this;
    }
    @Override
    public ConfigurationApiQueryInterval.Builder unit(String unit) {
      if (unit == null) {
        throw new NullPointerException("Null unit");
      }
      this.unit = unit;
      return this;
    }
    @Override
    public ConfigurationApiQueryInterval build() {
      // Collects every unset name before throwing, each with a leading space. With nothing set,
      // the message is "Missing required properties: queryInterval unit".
      String missing = "";
      if (this.queryInterval == null) {
        missing += " queryInterval";
      }
      if (this.unit == null) {
        missing += " unit";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ConfigurationApiQueryInterval(
          this.queryInterval,
          this.unit);
    }
  }

}
