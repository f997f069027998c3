/*
 * Holds an offset and a length as nullable Doubles plus a list of strings as value, in an
 * immutable object with field-wise equals, hashCode and toString. A Builder creates instances, and
 * toBuilder seeds one from an existing object for copy-then-edit.
 */
package ai.garvevel.kits.directions.models;

import androidx.annotation.Nullable;

import java.util.List;

abstract class $AutoValue_RoadInfoTruckRoute extends RoadInfoTruckRoute {

  private final Double offset;
  private final Double length;
  /**
   * Here value is a list of strings rather than a number, and it is stored by reference without a
   * copy.
   */
  private final List<String> value;

  $AutoValue_RoadInfoTruckRoute(
      @Nullable Double offset,
      @Nullable Double length,
      @Nullable List<String> value) {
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
  public List<String> value() {
    return value;
  }

  @Override
  public String toString() {
    // For offset 0.0, length 10.0 and value holding "a" and "b", this prints
    // RoadInfoTruckRoute{offset=0.0, length=10.0, value=[a, b]}.
    return "RoadInfoTruckRoute{"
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
    if (o instanceof RoadInfoTruckRoute) {
      RoadInfoTruckRoute that = (RoadInfoTruckRoute) o;
      // Lists compare element by element in order, so [a, b] and [b, a] are unequal, and the
      // Doubles compare by bit pattern through Double.equals.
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
    h$ ^= (offset == null) ? 0 : offset.hashCode();
    h$ *= 1000003;
    h$ ^= (length == null) ? 0 : length.hashCode();
    h$ *= 1000003;
    // List.hashCode depends on element order and content, matching the list equality used in
    // equals.
    h$ ^= (value == null) ? 0 : value.hashCode();
    return h$;
  }

  @Override
  public RoadInfoTruckRoute.Builder toBuilder() {
    return new Builder(this);
  }

  static class Builder extends RoadInfoTruckRoute.Builder {
    private Double offset;
    private Double length;
    private List<String> value;
    Builder() {
    }
    /**
     * Copies the source's values, including the same list reference; build() then yields an object
     * equal to the source until a setter changes something.
     */
    private Builder(RoadInfoTruckRoute source) {
      this.offset = source.offset();
      this.length = source.length();
      this.value = source.value();
    }
    @Override
    public RoadInfoTruckRoute.Builder offset(@Nullable Double offset) {
      this.offset = offset;
      return this;
    }
    @Override
    public RoadInfoTruckRoute.Builder length(@Nullable Double length) {
      this.length = length;
      return this;
    }
    @Override
    public RoadInfoTruckRoute.Builder value(@Nullable List<String> value) {
      this.value = value;
      return this;
    }
    @Override
    public RoadInfoTruckRoute build() {
      return new AutoValue_RoadInfoTruckRoute(
          this.offset,
          this.length,
          this.value);
    }
  }

}
