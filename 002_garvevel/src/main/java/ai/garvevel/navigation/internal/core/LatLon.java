/*
 * Immutable coordinate pair compared and hashed by value.
 */
package ai.garvevel.navigation.internal.core;

/** Latitude / longitude pair. */
public final class LatLon {
  public final double latitude;
  public final double longitude;

  public LatLon(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  @Override
  public final String toString() {
    return "LatLon(lat=" + latitude + ", lon=" + longitude + ")";
  }

  @Override
  public final int hashCode() {
    // Combines both coordinates as hash(lat) * 31 + hash(lon).
    int result = Double.hashCode(latitude);
    result = 31 * result + Double.hashCode(longitude);
    return result;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof LatLon)) {
      return false;
    }
    LatLon that = (LatLon) other;
    // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, the same rules
    // Double.hashCode follows, so equals and hashCode agree.
    if (Double.compare(this.latitude, that.latitude) != 0) {
      return false;
    }
    if (Double.compare(this.longitude, that.longitude) != 0) {
      return false;
    }
    return true;
  }
}
