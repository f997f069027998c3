/*
 * Immutable value holding a position with its accuracy and timestamp, compared and hashed on all
 * four fields.
 */
package ai.garvevel.navigation.internal.core;

public final class OfflineSnapPoint {
  public final double latitude;
  public final double longitude;
  public final double accuracyMeters;
  public final double timestampSeconds;

  public OfflineSnapPoint(double latitude, double longitude, double accuracyMeters, double timestampSeconds) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.accuracyMeters = accuracyMeters;
    this.timestampSeconds = timestampSeconds;
  }

  @Override
  public String toString() {
    return "OfflineSnapToRoutePoint(latitude=" + this.latitude + ", longitude=" + this.longitude + ", accuracyMeters=" + this.accuracyMeters + ", timestampSeconds=" + this.timestampSeconds + ")";
  }

  @Override
  public int hashCode() {
    int result = Double.hashCode(this.latitude) * 31;
    // Folds each remaining field into the running hash with multiplier 31 via DoubleHashCombiner,
    // then adds the timestamp's hash last.
    result = DoubleHashCombiner.combineDouble(this.longitude, result, 31);
    result = DoubleHashCombiner.combineDouble(this.accuracyMeters, result, 31);
    return Double.hashCode(this.timestampSeconds) + result;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof OfflineSnapPoint)) return false;
    OfflineSnapPoint that = (OfflineSnapPoint) other;
    // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, so equals agrees
    // with Double.hashCode on those values.
    if (Double.compare(this.latitude, that.latitude) != 0) return false;
    if (Double.compare(this.longitude, that.longitude) != 0) return false;
    if (Double.compare(this.accuracyMeters, that.accuracyMeters) != 0) return false;
    if (Double.compare(this.timestampSeconds, that.timestampSeconds) != 0) return false;
    return true;
  }
}
