/*
 * Holds the latitude, longitude and optional name of a Coordinate and gives the type value
 * semantics: equality and hashing compare all three fields, and name may be null. The nested
 * Builder starts empty or copies an existing coordinate through toBuilder. Its build method hands
 * the fields to the concrete AutoValue_Coordinate subclass, which runs the null checks in this
 * constructor again.
 */
package ai.garvevel.kits.directions.models.literals;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@SuppressWarnings("ALL")
abstract class $AutoValue_Coordinate extends Coordinate {
  private final Double latitude;
  private final Double longitude;
  private final String name;

  $AutoValue_Coordinate(
      Double latitude,
      Double longitude,
      @Nullable String name) {
    // Latitude and longitude are required, so a null here fails at construction and latitude() and
    // longitude() can never return null. Name may stay null.
    if (latitude == null) {
      throw new NullPointerException("Null latitude");
    }
    this.latitude = latitude;
    if (longitude == null) {
      throw new NullPointerException("Null longitude");
    }
    this.longitude = longitude;
    this.name = name;
  }

  @Override
  @NonNull
  public Double latitude() {
    return latitude;
  }

  @Override
  @NonNull
  public Double longitude() {
    return longitude;
  }

  @Override
  @Nullable
  public String name() {
    return name;
  }

  @Override
  public String toString() {
    return "Coordinate{"
        + "latitude=" + latitude + ", "
        + "longitude=" + longitude + ", "
        + "name=" + name
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Coordinate) {
      Coordinate that = (Coordinate) o;
      // Compares through the other object's accessors, so any Coordinate implementation can be
      // equal to this one. Double.equals treats NaN as equal to NaN, and 0.0 as different from
      // -0.0.
      return (this.latitude.equals(that.latitude()))
           && (this.longitude.equals(that.longitude()))
           && ((this.name == null) ? (that.name() == null) : this.name.equals(that.name()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 and XORs in each field's hash in turn, so field order matters. A null
    // name adds 0, which matches equals treating two null names as equal.
    int h = 1;
    h *= 1000003;
    h ^= this.latitude.hashCode();
    h *= 1000003;
    h ^= this.longitude.hashCode();
    h *= 1000003;
    h ^= (this.name == null) ? 0 : this.name.hashCode();
    return h;
  }

  @Override
  public Coordinate.Builder toBuilder() {
    return new $AutoValue_Coordinate.Builder(this);
  }

  static class Builder extends Coordinate.Builder {
    private Double latitude;
    private Double longitude;
    private String name;
    Builder() {
    }
    /**
     * Copies every field from source, so toBuilder can change one value and rebuild while the
     * original stays unchanged.
     */
    private Builder(Coordinate source) {
      this.latitude = source.latitude();
      this.longitude = source.longitude();
      this.name = source.name();
    }
    @Override
    public Coordinate.Builder latitude(Double latitude) {
      if (latitude == null) {
        throw new NullPointerException("Null latitude");
      }
      this.latitude = latitude;
      return this;
    }
    @Override
    public Coordinate.Builder longitude(Double longitude) {
      if (longitude == null) {
        throw new NullPointerException("Null longitude");
      }
      this.longitude = longitude;
      return this;
    }
    @Override
    public Coordinate.Builder name(String name) {
      // Unlike the latitude and longitude setters, this accepts null, which clears the name.
      this.name = name;
      return this;
    }
    @Override
    public Coordinate build() {
      // Collects every missing required field before failing; a builder with neither set throws
      // "Missing required properties: latitude longitude".
      String missing = "";
      if (this.latitude == null) {
        missing += " latitude";
      }
      if (this.longitude == null) {
        missing += " longitude";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_Coordinate(
          this.latitude,
          this.longitude,
          this.name);
    }
  }

}
