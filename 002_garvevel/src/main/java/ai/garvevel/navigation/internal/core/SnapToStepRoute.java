/*
 * Snaps a raw GPS fix onto the current step's polyline, optionally extended with the upcoming
 * step's points, and judges whether a snap should be accepted. snapLocation picks the point list,
 * projects the fix onto it with TurfMisc.nearestPointOnLine, and sets the result's bearing from
 * getDistanceAlong. That method looks a short way ahead along the step geometry from the distance
 * already traveled. isValidSnap then compares the raw fix against the snapped location, so it
 * relies on the bearing that snapLocation wrote. All three read only the NavProgress passed in and
 * keep no state of their own.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.kits.turf.TurfMisc;
import ai.garvevel.navigation.core.navigator.LegProgress;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.StepProgress;
import ai.garvevel.navigation.core.snap.Snap;
import ai.garvevel.navigation.core.utils.MathUtils;

import android.location.Location;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/*
 Snaps locations to the *Step* of the route, looking ahead into the upcoming step
 when the heading follows the upcoming maneuver.
 */
public final class SnapToStepRoute extends Snap {

  @Override
  public Location snapLocation(Location location, NavProgress progress) {
    // Current then upcoming step points are concatenated so the line continues across the
    // maneuver; either list may be null and is then skipped.
    final List<Point> currentStep = progress.currentLegProgress.currentStepProgress.currentStepPoints;
    final List<Point> stepAhead = progress.currentLegProgress.currentStepProgress.upcomingStepPoints;
    List<Point> stepPoints = new ArrayList<>();
    if (currentStep != null) {
      stepPoints.addAll(currentStep);
    }
    if (stepAhead != null) {
      stepPoints.addAll(stepAhead);
    }

    // Look ahead into the upcoming step only if its maneuver isn't a sharp turn and
    // the heading is within 30 degrees of the bearing after the maneuver.
    List<Point> snapPoints = currentStep;
    // Defaults to true, so with no upcoming step, or a maneuver lacking either bearing, only the
    // speed test below decides whether to look ahead.
    boolean followsManeuver = true;
    LegStep upComingStep = progress.currentLegProgress.currentStepProgress.upComingStep;
    if (upComingStep != null && upComingStep.maneuver().bearingBefore() != null
      && upComingStep.maneuver().bearingAfter() != null) {
      double bearingBefore = upComingStep.maneuver().bearingBefore();
      double bearingAfter = upComingStep.maneuver().bearingAfter();
      double beforeRadians = Math.toRadians(bearingBefore);
      double afterRadians = Math.toRadians(bearingAfter);
      // Angle between the bearings before and after the maneuver, in degrees
      double turnAngle = Math.acos(Math.cos(beforeRadians) * Math.cos(afterRadians)
        + Math.sin(beforeRadians) * Math.sin(afterRadians)) * 57.29577951308232;
      // The acos expression equals acos(cos(before − after)), the unsigned difference in 0–180
      // degrees; before 350 and after 10 gives 20 and keeps the look-ahead, while a turn of 170
      // exceeds 135 and disables it, as does a heading more than 30 degrees off bearingAfter.
      if (turnAngle > 135.0
        || MathUtils.differenceBetweenAngles(bearingAfter, location.getBearing()) > 30.0) {
        followsManeuver = false;
      }
    }

    // Only use the look ahead points when the speed is fast enough.
    boolean onwards = !(location.getSpeed() <= 1.0F);
    // Both must hold, otherwise snapping stays on the current step alone; a speed of 1 meter per
    // second or less counts as not moving on.
    if (followsManeuver && onwards) {
      snapPoints = stepPoints;
    }

    // Copying the raw fix carries over time, speed and accuracy; only position and bearing are
    // overwritten below.
    Location snap = new Location(location);

    Point locationPoint = null;
    Point snappedLocationPoint = null;
    // nearestPointOnLine needs at least two points; with fewer, the copy keeps the raw
    // coordinates.
    if (snapPoints != null && snapPoints.size() >= 2) {
      locationPoint = Point.fromLngLat(location.getLongitude(), location.getLatitude());
      snappedLocationPoint = (Point) TurfMisc.nearestPointOnLine(locationPoint, snapPoints).geometry();
    }


    if (snappedLocationPoint != null) {

      double prevLat = location.getLatitude();
      double prevLng = location.getLongitude();
      double newLat = snappedLocationPoint.latitude();
      double newLng = snappedLocationPoint.longitude();
      double dis = TurfMeasurement.distance(locationPoint, snappedLocationPoint, "meters");
      snap.setLongitude(snappedLocationPoint.longitude());
      snap.setLatitude(snappedLocationPoint.latitude());
    }
    // The bearing is always set, even without a projection; getDistanceAlong returns 0 when the
    // current step has no geometry.
    snap.setBearing(getDistanceAlong(progress));
    return snap;
  }

  @Override
  public boolean isValidSnap(Location rawLocation, Location snappedLocation, NavProgress progress) {
    // Missing input never validates.
    if (null == progress || rawLocation == null || snappedLocation == null) {
      return false;
    }

    // 比较引入点与offset点之间的距离（米）
    double offsetDelta = TurfMeasurement.distance(Point.fromLngLat(rawLocation.getLongitude(), rawLocation.getLatitude()),
            Point.fromLngLat(snappedLocation.getLongitude(), snappedLocation.getLatitude()), "meters");

    // offset点是否带有超出限制距离的标记
    boolean isGpsOff = snappedLocation.getExtras() != null && snappedLocation.getExtras().containsKey("key_snap_over_limit_distance")
            && snappedLocation.getExtras().getBoolean("key_snap_over_limit_distance");


    // offset点与当前引导step的第一个点之间的距离（米）
    List<Point> currentStepPoints = progress.currentLegProgress.currentStepProgress.currentStepPoints;
    // Starts at 1 so that, when the step has no points, the under-1-meter test below cannot pass.
    double distanceToApproachingPoint = 1;
    if (currentStepPoints != null && currentStepPoints.size() > 0) {
      distanceToApproachingPoint = TurfMeasurement.distance(progress.currentLegProgress.currentStepProgress.currentStepPoints.get(0), Point.fromLngLat(snappedLocation.getLongitude(), snappedLocation.getLatitude()), "meters");
    }

    boolean isOnward = false;

    // 车头角度与引入点角度比较：角度差在60到300度之间
    float fromDegree = rawLocation.getBearing();
    float toDegree = snappedLocation.getBearing();
    // True when the absolute difference of the raw and snapped bearings lies in 60–300 degrees
    // inclusive: raw 10 and snapped 100 differ by 90 and qualify, raw 10 and snapped 30 differ by
    // 20 and do not.
    isOnward = fromDegree > toDegree && !(fromDegree - toDegree > 300) && !(fromDegree - toDegree < 60)
            || toDegree > fromDegree && !(toDegree - fromDegree > 300) && !(toDegree - fromDegree < 60);

    // Branches are tried in order and any one accepts the snap; an accuracy of 0 never passes
    // here, and the second branch needs API 26 for bearing accuracy or else falls back on
    // horizontal accuracy under 4 with a positive bearing.
    if (rawLocation.getAccuracy() > 0 && rawLocation.getAccuracy() < 4 && (distanceToApproachingPoint > 0) && (distanceToApproachingPoint < 1f)) {
      // 场景三：定位精度小于4米且离当前step的第一个点之间的距离小于1米；
      return true;
    } else if (((Build.VERSION.SDK_INT >= 26 && rawLocation.hasBearingAccuracy() && rawLocation.getBearingAccuracyDegrees() < 20 && rawLocation.getBearingAccuracyDegrees() > 0) || (rawLocation.getAccuracy() < 4 && rawLocation.hasBearing() && rawLocation.getBearing() > 0)) && isOnward) {
      // 场景四：车头角度差在60到300度之间并且定位精度合格（角度精度小于20，大于0 || 定位精度小于4）
      return true;
    } else if (isGpsOff || (offsetDelta > rawLocation.getAccuracy() + 5 && rawLocation.getAccuracy() < 4)) {
      // 带有超出限制距离的标记，或引入点和offset点之间的距离大于精度加5且定位精度小于4
      return true;
    }
    // No branch matched, so the snap is rejected.
    return false;
  }

  @Override
  public float getDistanceAlong(NavProgress progress) {
    LegProgress legProgress = progress.currentLegProgress;
    StepProgress stepProgress = legProgress.currentStepProgress;

    // Distance already covered on the current step, the base for every look-ahead point below.
    double currentDistanceTraveledAlongStep = stepProgress.distanceTraveled;

    boolean arrivalStatement = stepProgress.distanceRemaining == 0;
    // At the step's end the look-ahead restarts 1 meter into the upcoming step; otherwise it is 1
    // meter past the current position.
    double distanceTraveledAlongStep = arrivalStatement ? 1 : currentDistanceTraveledAlongStep + 1;
    // The upcoming step's line is decoded only at arrival, with the leg's polyline precision.
    LineString upcomingStepLineString = arrivalStatement
      && stepProgress.upComingStep != null && stepProgress.upComingStep.geometry() != null
      ? LineString.fromPolyline(stepProgress.upComingStep.geometry(), legProgress.polylinePrecision)
      : null;
    LineString currentStepLineString = legProgress.currentStepProgress.currentStep.geometry() != null
      ? LineString.fromPolyline(legProgress.currentStepProgress.currentStep.geometry(), legProgress.polylinePrecision)
      : null;



    if (currentStepLineString == null) {
      return 0;
    }

    Point newOffsetCoordinate = upcomingStepLineString != null
      ? TurfMeasurement.along(upcomingStepLineString, distanceTraveledAlongStep, "meters")
      : TurfMeasurement.along(currentStepLineString, distanceTraveledAlongStep, "meters");

    // Within the first 5 meters the bearing uses a longer base, from the step start to 10 meters
    // along, instead of the 1 meter base used later.
    double startInterval = currentDistanceTraveledAlongStep < 5 ? 10 : 1;
    Point oldOffsetCoordinate = currentDistanceTraveledAlongStep < 5 ? TurfMeasurement.along(currentStepLineString, 0, "meters") :
      TurfMeasurement.along(currentStepLineString, currentDistanceTraveledAlongStep, "meters");
    Point targetCoordinate;
    // Example: 20 meters traveled gives a bearing from 20 m to 21 m along the current step; 3
    // meters traveled gives one from 0 m to 10 m.
    if (currentDistanceTraveledAlongStep < 5) {
      targetCoordinate = upcomingStepLineString != null
        ? TurfMeasurement.along(upcomingStepLineString, startInterval, "meters")
        : TurfMeasurement.along(currentStepLineString, startInterval, "meters");
    } else {
      targetCoordinate = newOffsetCoordinate;
    }

    //  方位角计算
    double bearing = TurfMeasurement.bearing(oldOffsetCoordinate, targetCoordinate);

    if(currentStepLineString.coordinates().size() >=2){
      Point p1 = currentStepLineString.coordinates().get(0);
      Point p2 = currentStepLineString.coordinates().get(currentStepLineString.coordinates().size() - 1);
      double bearing2 = TurfMeasurement.bearing(p1, p2);
    }

    // TurfMeasurement.bearing yields −180 to 180; wrapping into 0–360 gives the value snapLocation
    // stores as the location bearing.
    return (float) MathUtils.wrap(bearing, 0, 360);
  }

}
