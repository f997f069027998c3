/*
 * Immutable trace sample whose equality and hash cover all four fields.
 */
package ai.garvevel.navigation.internal.core;

/** One trace point for snap-to-road: position, accuracy and timestamp in seconds. */
public final class SnapToRoadTracePoint {

  public final double latitude;
  public final double longitude;
  public final double accuracy;
  public final double timestampSeconds;

  public SnapToRoadTracePoint(
      double latitude,
      double longitude,
      double accuracy,
      double timestampSeconds) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.accuracy = accuracy;
    this.timestampSeconds = timestampSeconds;
  }

  @Override
  public final String toString() {
    return "SnapToRoadTracePoint(latitude="
        + latitude
        + ", longitude="
        + longitude
        + ", accuracy="
        + accuracy
        + ", timestampSeconds="
        + timestampSeconds
        + ")";
  }

  @Override
  public final int hashCode() {
    // Together these steps give ((h(lat) * 31 + h(lon)) * 31 + h(accuracy)) * 31 + h(timestamp),
    // where h is Double.hashCode. The timestamp hash is added last, with no multiply after it.
    int result = Double.hashCode(latitude) * 31;
    result = DoubleHashCombiner.combineDouble(longitude, result, 31);
    result = DoubleHashCombiner.combineDouble(accuracy, result, 31);
    return Double.hashCode(timestampSeconds) + result;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof SnapToRoadTracePoint)) {
      return false;
    }
    SnapToRoadTracePoint that = (SnapToRoadTracePoint) other;
    // Double.compare makes NaN equal to itself and separates 0.0 from -0.0, consistent with
    // Double.hashCode, so equal points hash equally.
    if (Double.compare(this.latitude, that.latitude) != 0) {
      return false;
    }
    if (Double.compare(this.longitude, that.longitude) != 0) {
      return false;
    }
    if (Double.compare(this.accuracy, that.accuracy) != 0) {
      return false;
    }
    if (Double.compare(this.timestampSeconds, that.timestampSeconds) != 0) {
      return false;
    }
    return true;
  }
}
