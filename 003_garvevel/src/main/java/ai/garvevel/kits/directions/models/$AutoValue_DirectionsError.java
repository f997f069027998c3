/*
 * Holds the code and message of a DirectionsError, both nullable, with field-wise equals,
 * hashCode and toString. The nested Builder collects both values and builds the concrete
 * AutoValue_DirectionsError.
 */
package ai.garvevel.kits.directions.models;

import androidx.annotation.Nullable;

/**
 * Immutable value behind DirectionsError. The Builder's setters fill its own two mutable fields,
 * and build() passes them to the AutoValue_DirectionsError constructor, which hands them on to
 * this one. build() checks neither value, so an untouched builder yields an error whose code and
 * message are both null.
 */
abstract class $AutoValue_DirectionsError extends DirectionsError {

  private final String code;
  private final String message;

  $AutoValue_DirectionsError(
      @Nullable String code,
      @Nullable String message) {
    this.code = code;
    this.message = message;
  }

  @Override
  @Nullable
  public String code() {
    return code;
  }

  @Override
  @Nullable
  public String message() {
    return message;
  }

  @Override
  public String toString() {
    return "DirectionsError{"
        + "code=" + code + ", "
        + "message=" + message
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // The other side is read through its accessors, so any DirectionsError holding the same two
    // values is equal, whatever its concrete class; a null field matches only null.
    if (o instanceof DirectionsError) {
      DirectionsError that = (DirectionsError) o;
      return ((this.code == null) ? (that.code() == null) : this.code.equals(that.code()))
           && ((this.message == null) ? (that.message() == null) : this.message.equals(that.message()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Seeded at 1, then for each field it multiplies by 1000003 and XORs that field's hash, with
    // null counting as 0. Equal errors therefore hash alike, as equals requires.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (code == null) ? 0 : code.hashCode();
    h$ *= 1000003;
    h$ ^= (message == null) ? 0 : message.hashCode();
    return h$;
  }

  static class Builder extends DirectionsError.Builder {
    private String code;
    private String message;
    Builder() {
    }
    @Override
    public DirectionsError.Builder code(@Nullable String code) {
      this.code = code;
      return this;
    }
    @Override
    public DirectionsError.Builder message(@Nullable String message) {
      this.message = message;
      return this;
    }
    @Override
    public DirectionsError build() {
      return new AutoValue_DirectionsError(
          this.code,
          this.message);
    }
  }

}
