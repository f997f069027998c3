/*
 * Pairs two nullable lists, max-speed entries and truck-route entries, in an immutable value with
 * field-wise equals, hashCode and toString. A Builder creates instances, or edits copies obtained
 * from toBuilder.
 */
package ai.garvevel.kits.directions.models;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

abstract class $AutoValue_RoadInfo extends RoadInfo {

  private final List<RoadInfoMaxSpeed> maxSpeed;

  private final List<RoadInfoTruckRoute> truckRoute;

  $AutoValue_RoadInfo(
      @Nullable List<RoadInfoMaxSpeed> maxSpeed,
      @Nullable List<RoadInfoTruckRoute> truckRoute) {
    this.maxSpeed = maxSpeed;
    this.truckRoute = truckRoute;
  }

  /**
   * These annotations carry the JSON keys max_speed and truck_route for the two accessors.
   */
  @SerializedName("max_speed")
  @Override
  @Nullable
  public List<RoadInfoMaxSpeed> maxSpeed() {
    return maxSpeed;
  }

  @SerializedName("truck_route")
  @Override
  @Nullable
  public List<RoadInfoTruckRoute> truckRoute() {
    return truckRoute;
  }

  @Override
  public String toString() {
    return "RoadInfo{"
        + "maxSpeed=" + maxSpeed + ", "
        + "truckRoute=" + truckRoute
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RoadInfo) {
      RoadInfo that = (RoadInfo) o;
      // An absent list equals only another absent one; an empty list is not equal to null, because
      // List.equals is called only on a non-null field.
      return ((this.maxSpeed == null) ? (that.maxSpeed() == null) : this.maxSpeed.equals(that.maxSpeed()))
           && ((this.truckRoute == null) ? (that.truckRoute() == null) : this.truckRoute.equals(that.truckRoute()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // With both lists null the result is 1 multiplied by 1000003 twice, wrapping in int
    // arithmetic, since each null xors in 0.
    h$ ^= (maxSpeed == null) ? 0 : maxSpeed.hashCode();
    h$ *= 1000003;
    h$ ^= (truckRoute == null) ? 0 : truckRoute.hashCode();
    return h$;
  }

  @Override
  public RoadInfo.Builder toBuilder() {
    return new Builder(this);
  }

  static class Builder extends RoadInfo.Builder {
    private List<RoadInfoMaxSpeed> maxSpeed;
    private List<RoadInfoTruckRoute> truckRoute;
    Builder() {
    }
    /**
     * Holds the same list references as the source, so replacing a list on the builder leaves the
     * source untouched, but mutating a shared list affects both.
     */
    private Builder(RoadInfo source) {
      this.maxSpeed = source.maxSpeed();
      this.truckRoute = source.truckRoute();
    }
    @Override
    public RoadInfo.Builder maxSpeed(@Nullable List<RoadInfoMaxSpeed> maxSpeed) {
      this.maxSpeed = maxSpeed;
      return this;
    }
    @Override
    public RoadInfo.Builder truckRoute(@Nullable List<RoadInfoTruckRoute> truckRoute) {
      this.truckRoute = truckRoute;
      return this;
    }
    @Override
    public RoadInfo build() {
      return new AutoValue_RoadInfo(
          this.maxSpeed,
          this.truckRoute);
    }
  }

}
