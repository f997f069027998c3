/*
 * Holds one lane's flags and indication strings in an immutable value with field-wise equals,
 * hashCode and toString, plus a mutable Builder for making and copying instances. Values come in
 * through the constructor, which Builder.build reaches via the concrete subclass. toBuilder copies
 * them into a fresh Builder, where chained setters change them before building again. Every field
 * may be null, and nothing checks that any is set.
 */
package ai.garvevel.kits.directions.models;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

abstract class $AutoValue_IntersectionLanes extends IntersectionLanes {

  private final Boolean valid;
  private final Boolean active;
  private final String validIndication;
  /**
   * The list reference is kept as passed in, not copied, so later changes to the caller's list
   * show up through indications(), equals and hashCode.
   */
  private final List<String> indications;

  $AutoValue_IntersectionLanes(
      @Nullable Boolean valid,
      @Nullable Boolean active,
      @Nullable String validIndication,
      @Nullable List<String> indications) {
    this.valid = valid;
    this.active = active;
    this.validIndication = validIndication;
    this.indications = indications;
  }

  @Override
  @Nullable
  public Boolean valid() {
    return valid;
  }

  @Override
  @Nullable
  public Boolean active() {
    return active;
  }

  /**
   * Marks this value with the JSON key valid_indication.
   */
  @SerializedName("valid_indication")
  @Override
  @Nullable
  public String validIndication() {
    return validIndication;
  }

  @Override
  @Nullable
  public List<String> indications() {
    return indications;
  }

  @Override
  public String toString() {
    // With valid unset, active true and indications holding "left", this prints
    // IntersectionLanes{valid=null, active=true, validIndication=null, indications=[left]}.
    return "IntersectionLanes{"
        + "valid=" + valid + ", "
        + "active=" + active + ", "
        + "validIndication=" + validIndication + ", "
        + "indications=" + indications
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Reads the other side through its accessors, so any IntersectionLanes implementation compares
    // field by field; a null field matches only null, so null and Boolean.FALSE are unequal.
    if (o instanceof IntersectionLanes) {
      IntersectionLanes that = (IntersectionLanes) o;
      return ((this.valid == null) ? (that.valid() == null) : this.valid.equals(that.valid()))
           && ((this.active == null) ? (that.active() == null) : this.active.equals(that.active()))
           && ((this.validIndication == null) ? (that.validIndication() == null) : this.validIndication.equals(that.validIndication()))
           && ((this.indications == null) ? (that.indications() == null) : this.indications.equals(that.indications()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    // Multiplying before each xor makes field order change the result; a null field adds 0, and
    // int overflow just wraps.
    h$ *= 1000003;
    h$ ^= (valid == null) ? 0 : valid.hashCode();
    h$ *= 1000003;
    h$ ^= (active == null) ? 0 : active.hashCode();
    h$ *= 1000003;
    h$ ^= (validIndication == null) ? 0 : validIndication.hashCode();
    h$ *= 1000003;
    h$ ^= (indications == null) ? 0 : indications.hashCode();
    return h$;
  }

  @Override
  public IntersectionLanes.Builder toBuilder() {
    return new Builder(this);
  }

  static class Builder extends IntersectionLanes.Builder {
    private Boolean valid;
    private Boolean active;
    private String validIndication;
    private List<String> indications;
    Builder() {
    }
    /**
     * Copies the four references from source, so a builder made by toBuilder starts equal to its
     * source, and its setters never touch the source.
     */
    private Builder(IntersectionLanes source) {
      this.valid = source.valid();
      this.active = source.active();
      this.validIndication = source.validIndication();
      this.indications = source.indications();
    }
    @Override
    public IntersectionLanes.Builder valid(@Nullable Boolean valid) {
      this.valid = valid;
      return this;
    }
    @Override
    public IntersectionLanes.Builder active(@Nullable Boolean active) {
      this.active = active;
      return this;
    }
    @Override
    public IntersectionLanes.Builder validIndication(@Nullable String validIndication) {
      this.validIndication = validIndication;
      return this;
    }
    @Override
    public IntersectionLanes.Builder indications(@Nullable List<String> indications) {
      this.indications = indications;
      return this;
    }
    @Override
    public IntersectionLanes build() {
      return new AutoValue_IntersectionLanes(
          this.valid,
          this.active,
          this.validIndication,
          this.indications);
    }
  }

}
