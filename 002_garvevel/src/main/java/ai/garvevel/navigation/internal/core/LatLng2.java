/*
 * Immutable latitude and longitude pair with value equality.
 */
package ai.garvevel.navigation.internal.core;

/** Latitude / longitude pair. */
public final class LatLng2 {
  public final double latitude;
  public final double longitude;

  public LatLng2(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  @Override
  public final String toString() {
    return "LatLng(lat=" + latitude + ", lng=" + longitude + ")";
  }

  @Override
  public final int hashCode() {
    // Latitude hash times 31, plus longitude hash.
    int result = Double.hashCode(latitude);
    result = 31 * result + Double.hashCode(longitude);
    return result;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof LatLng2)) {
      return false;
    }
    LatLng2 that = (LatLng2) other;
    // Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, matching Double.hashCode, so
    // equal objects always hash equally.
    if (Double.compare(this.latitude, that.latitude) != 0) {
      return false;
    }
    if (Double.compare(this.longitude, that.longitude) != 0) {
      return false;
    }
    return true;
  }
}
