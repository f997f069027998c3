/*
 * The concrete road information value; both lists live in $AutoValue_RoadInfo.
 */
package ai.garvevel.kits.directions.models;

import androidx.annotation.Nullable;

import java.util.List;

final class AutoValue_RoadInfo extends $AutoValue_RoadInfo {

  AutoValue_RoadInfo(
      @Nullable List<RoadInfoMaxSpeed> maxSpeed,
      @Nullable List<RoadInfoTruckRoute> truckRoute) {
    super(maxSpeed, truckRoute);
  }
}
