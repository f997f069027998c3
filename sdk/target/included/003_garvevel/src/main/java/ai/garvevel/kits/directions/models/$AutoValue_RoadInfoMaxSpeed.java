/*
 * Keeps a start offset, a length and a numeric value as nullable Doubles in an immutable object
 * with field-wise equality, hashing and printing. A Builder handles construction, and toBuilder
 * gives a copy to edit and rebuild. Nothing here checks ranges or relations between the three
 * numbers.
 */
package ai.garvevel.kits.directions.models;

import androidx.annotation.Nullable;

abstract class $AutoValue_RoadInfoMaxSpeed extends RoadInfoMaxSpeed {

  /**
   * Boxed Doubles let each value be absent, and null stays distinct from 0.0.
   */
  private final Double offset;
  private final Double length;
  private final Double value;

  $AutoValue_RoadInfoMaxSpeed(
      @Nullable Double offset,
      @Nullable Double length,
      @Nullable Double value) {
    this.offset = offset;
    this.length = length;
    this.value = value;
  }

  @Override
  @Nullable
  public Double offset() {
    return offset;
  }

  @Override
  @Nullable
  public Double length() {
    return length;
  }

  @Override
  @Nullable
  public Double value() {
    return value;
  }

  @Override
  public String toString() {
    return "RoadInfoMaxSpeed{"
        + "offset=" + offset + ", "
        + "length=" + length + ", "
        + "value=" + value
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RoadInfoMaxSpeed) {
      RoadInfoMaxSpeed that = (RoadInfoMaxSpeed) o;
      // Double.equals compares bit patterns, so here NaN equals NaN while 0.0 and -0.0 differ,
      // unlike the == operator.
      return ((this.offset == null) ? (that.offset() == null) : this.offset.equals(that.offset()))
           && ((this.length == null) ? (that.length() == null) : this.length.equals(that.length()))
           && ((this.value == null) ? (that.value() == null) : this.value.equals(that.value()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Double.hashCode folds the value's 64-bit pattern into an int, which keeps it consistent with
    // the equals rule above; null contributes 0.
    h$ ^= (offset == null) ? 0 : offset.hashCode();
    h$ *= 1000003;
    h$ ^= (length == null) ? 0 : length.hashCode();
    h$ *= 1000003;
    h$ ^= (value == null) ? 0 : value.hashCode();
    return h$;
  }

  @Override
  public RoadInfoMaxSpeed.Builder toBuilder() {
    return new Builder(this);
  }

  /**
   * Starts with all three values null; build() passes whatever is set, so an unset value stays
   * null in the result.
   */
  static class Builder extends RoadInfoMaxSpeed.Builder {
    private Double offset;
    private Double length;
    private Double value;
    Builder() {
    }
    private Builder(RoadInfoMaxSpeed source) {
      this.offset = source.offset();
      this.length = source.length();
      this.value = source.value();
    }
    @Override
    public RoadInfoMaxSpeed.Builder offset(@Nullable Double offset) {
      this.offset = offset;
      return this;
    }
    @Override
    public RoadInfoMaxSpeed.Builder length(@Nullable Double length) {
      this.length = length;
      return this;
    }
    @Override
    public RoadInfoMaxSpeed.Builder value(@Nullable Double value) {
      this.value = value;
      return this;
    }
    @Override
    public RoadInfoMaxSpeed build() {
      return new AutoValue_RoadInfoMaxSpeed(
          this.offset,
          this.length,
          this.value);
    }
  }

}
