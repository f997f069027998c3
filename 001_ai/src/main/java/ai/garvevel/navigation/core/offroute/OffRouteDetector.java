/*
 * Classifies each raw location fix as on track, off route, an intermediate location, or beyond the
 * maximum radius, returning an OffRouteStatus from isUserOffRoute. After each reroute, checks are
 * held back by validOffRoute, which uses the last reroute point and time, until the user has moved
 * far enough. Checks then compare the user's true distance from the current step with an
 * accuracy-based radius. They also read a ring buffer of along-step distances to the maneuver to
 * spot the user moving back away from it. Step index corrections are not applied here but
 * requested through the OffRouteCallback (increase, decrease or calibrate), so the callback must
 * be set for those paths to fire. State carried between calls includes the moving-away buffer and
 * flag, the snap tracker, the last reroute point and time, and a per-trip gating flag that
 * updateLastReroutePoint re-arms.
 */
package ai.garvevel.navigation.core.offroute;

import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfMeasurement;
import ai.garvevel.kits.turf.TurfMisc;
import ai.garvevel.navigation.core.navigation.NavEngineConfig;
import ai.garvevel.navigation.core.navigator.LegProgress;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.utils.LocationUtils;
import ai.garvevel.navigation.core.utils.LogUtil;
import ai.garvevel.navigation.core.utils.MathUtils;
import ai.garvevel.navigation.core.utils.MeasurementUtils;
import ai.garvevel.navigation.core.utils.RingBuffer;
import ai.garvevel.navigation.core.utils.RouteUtils;
import ai.garvevel.navigation.core.utils.TurfUtils;

import android.location.Location;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class OffRouteDetector extends OffRoute {
  private static final int TWO_POINTS = 2;
  private static final double MAX_ACCURACY_THRESHOLD = 4D;
  private static final double FAR_AWAY_DISTANCE = 10D;
  private static final double BEARING_DISTANCE = 10D;
  private static final double LOCATION_OFFSET = 10D;
  public static final double MIN_BEARING_ACCURACY_THRESHOLD = 30D;
  public static final double MAX_BEARING_ACCURACY_THRESHOLD = 60D;

  private static final double SIDE_ROAD_COUNT = 3;

  private static final double OFF_ROUTE_PROBABILITY_THRESHOLD = 0.8;

  private static final double OFF_ROUTE_INTERMEDIATE_PROBABILITY_THRESHOLD = 0.5;

  /**
   * Created with a size of 10, it holds whole-meter distances measured along the current step from
   * the user's snapped point to the maneuver point. A rising run of values means the user is
   * heading away from the maneuver. It is cleared on a new route, when moving away is confirmed,
   * after a U-turn index correction, and on reset.
   */
  private final RingBuffer<Integer> movingAwayFromManeuverCounter = new RingBuffer<>(10);

  /**
   * Milliseconds from Location.getTime of the fix passed to updateLastReroutePoint. While it is 0,
   * timeSinceLastReroute in validOffRoute stays 0.
   */
  private long lastRerouteTimestamp;
  private Point lastReroutePoint;
  private OffRouteCallback callback;

  private final List<Double> inRouteProbabilities = new ArrayList<>();

  private final RingBuffer<Double> drivingOnsideRoadCounter = new RingBuffer<>(10);

  private final SnapDistanceTracker snapDistanceTracker = new SnapDistanceTracker();
  /**
   * Set once validOffRoute passes and kept until updateLastReroutePoint clears it, so the reroute
   * gating runs only until its first pass after each reroute.
   */
  private boolean validOffRouteCheckOfTrip = false;
  /**
   * Cleared at the start of every movingAwayFromManeuver call. It is set when the buffer shows
   * growth over half the minimum rerouting distance, or confirmed moving away, and is exposed
   * through isCurrentMovingAway.
   */
  private boolean currentPointBeginMovingAway = false;

  /**
   * Only an exact zero counts as arrival; isUserOffRoute then returns ON_TRACK without measuring
   * anything.
   */
  private boolean checkDistanceRemaining(NavProgress navigationProgress) {
    return navigationProgress.distanceRemaining == 0;
  }


  /**
   * Passes at once when distanceTraveled exceeds the minimum distance. Otherwise it needs both
   * more than the minimum distance from the last reroute point and more than the minimum duration
   * since it. Example: min 50 m, traveled 30 m, 80 m from the reroute point, 20 s elapsed with a
   * 10 s minimum and the user not at the route start gives true.
   */
  private boolean validOffRoute(Location rawLocation, NavProgress navigationProgress, double minimumDistanceBeforeRerouting, long minimumDurationBeforeRerouting) {
    boolean validOffRoute = false;
    Point rawLocationPoint = Point.fromLngLat(rawLocation.getLongitude(),rawLocation.getLatitude());
    //1、minimumDurationBeforeRerouting & minimumDistanceBeforeRerouting
    double distanceFromLastReroutePoint = 0;
    long timeSinceLastReroute =0;
    // With no reroute time recorded, the elapsed time stays 0, so the duration test fails for any
    // non-negative minimum.
    if(lastRerouteTimestamp>0){
      timeSinceLastReroute = rawLocation.getTime()-lastRerouteTimestamp;
    }
    // The first fix with no reference point becomes the reference through updateLastReroutePoint,
    // which also clears the gating flag and the snap counter. The distance stays 0, so this call
    // returns false unless enough distance has been traveled.
    if(lastReroutePoint!=null){
      distanceFromLastReroutePoint = TurfMeasurement.distance(lastReroutePoint,rawLocationPoint,"meters");
    }else{
      updateLastReroutePoint(rawLocation);
    }

    //2、currentLegProgress.distanceTraveled > minimumDistanceBeforeRerouting
    if(navigationProgress.distanceTraveled> minimumDistanceBeforeRerouting){
      validOffRoute = true;
    }else{
      //3、distanceFromLastReroutePoint > minimumDistanceBeforeRerouting
      if(distanceFromLastReroutePoint > minimumDistanceBeforeRerouting){
        //4、timeSinceLastReroute > minimumDurationBeforeRerouting
        if(timeSinceLastReroute>minimumDurationBeforeRerouting){
          //5、trueMovingAwayDistance > minimumDistanceBeforeRerouting, only checked at the very start of the route
          int newRouteCheckFlag = 0;
          // All four indexes at zero means the user has not yet advanced past the very first point
          // of the route.
          if(navigationProgress.currentLegIndex==0 && navigationProgress.currentStepIndex==0&&navigationProgress.currentRoutePointIndex==0&&navigationProgress.currentStepPointIndex==0){
            newRouteCheckFlag+=1;
          }
          if(newRouteCheckFlag>0){
            LegStep currentStep = navigationProgress.currentLegProgress.currentStepProgress.currentStep;
            double currentTrueDistance = MeasurementUtils.userTrueDistanceFromStep(rawLocationPoint, currentStep, navigationProgress.route.precision());
            double lastDistance = MeasurementUtils.userTrueDistanceFromStep(lastReroutePoint, currentStep, navigationProgress.route.precision());
            // Growth in true distance from the current step since the reroute point. Example: 70 m
            // now against 10 m then gives 60 m, which passes a 50 m minimum.
            double trueMovingAwayDistance = currentTrueDistance - lastDistance;
            LogUtil.w("OFF-ROUTE"," validOffRoute  :  trueMovingAwayDistance > minOffRouteRadius:"+(trueMovingAwayDistance > minimumDistanceBeforeRerouting));
            if(trueMovingAwayDistance > minimumDistanceBeforeRerouting){
              validOffRoute = true;
            }
          }else{
            validOffRoute =true;
          }

        }else {
          LogUtil.w("OFF-ROUTE", " validOffRoute  : timeOffset <= minimumDurationBeforeRerouting");
        }
      }else{
        LogUtil.w("OFF-ROUTE"," validOffRoute  : false distanceFromLastReroute <= minOffRouteRadius");
      }
    }
    return validOffRoute;
  }

  /**
   * Strictly inside the radius; a distance equal to the radius counts as outside.
   */
  private boolean userWithRadius(NavEngineConfig config ,double userTrueDistanceFromStep, Location location) {
    double maxOffRouteRadius = createMaxOffRouteRadius(location ,config);
    return userTrueDistanceFromStep < maxOffRouteRadius;
  }
  /**
   * deadReckoningOffset is the dead-reckoning interval times the horizontal accuracy. Example: min
   * 50 m, interval 1, accuracy 20 m gives max(50+40, 100) = 100 m, and accuracy 40 m gives
   * max(130, 100) = 130 m. Without accuracy, or with a zero offset, the radius is twice the
   * minimum.
   */
  private double createMaxOffRouteRadius(Location location,NavEngineConfig config) {
    double accuracy = location.getAccuracy();
    double adjustedDeadReckoningTimeInterval = config.deadReckoningTimeInterval();
    double deadReckoningOffset = adjustedDeadReckoningTimeInterval * accuracy;
    if (deadReckoningOffset != 0 && location.hasAccuracy()) {
      double offRouteMax = config.minimumDistanceBeforeRerouting() + (2 * deadReckoningOffset);
      double offRouteMin = config.minimumDistanceBeforeRerouting() * 2;
      return Math.max(offRouteMax, offRouteMin);
    }
    return (config.minimumDistanceBeforeRerouting() * 2);
  }

  /**
   * Feeds the current step's decoded points into movingAwayFromManeuver, which also updates both
   * moving-away flags as a side effect.
   */
  private boolean isMovingAwayFromManeuver(NavProgress navigationProgress,RingBuffer<Integer> ringBuffer,Point rawLocationPoint,double minimumDistanceBeforeRerouting){
    boolean movingAwayFromManeuver = false;
    //更新 currentPointIsMovingAway
    List<Point> currentStepPoints = navigationProgress.currentLegProgress.currentStepProgress.currentStepPoints;
    movingAwayFromManeuver = movingAwayFromManeuver(navigationProgress,
        ringBuffer, currentStepPoints,
        rawLocationPoint, minimumDistanceBeforeRerouting);

    return movingAwayFromManeuver;
  }

  /**
   * The upcoming step is tried first. If it is a U-turn and the user's bearing lies within
   * maxTurnCompletionOffset of that step's bearing, the index is advanced. Otherwise a U-turn
   * current step matched the same way steps the index back. It returns true only when one of the
   * callbacks was invoked.
   */
  private boolean correctStepIndexForUTurn(NavProgress navigationProgress,Location rawLocation,NavEngineConfig config,OffRouteCallback callback){
    //向前判断是否转向upComingStep
    LegStep upComingStep = navigationProgress.currentLegProgress.currentStepProgress.upComingStep;
    int precision = navigationProgress.route.precision();
    if(upComingStep!=null&& upComingStep.geometry()!=null){
      String upComingStepGeom = upComingStep.geometry();
      LineString upComingStepLineString = LineString.fromPolyline(upComingStepGeom,precision);
      boolean uturnUpcomingStep = upComingStep.maneuver().modifier() != null && upComingStep.maneuver().modifier().equals("uturn");
      if(uturnUpcomingStep){
        double upComingStepBearingBefore = 0;
        // The step bearing is taken from the first to the last point of its geometry. With fewer
        // than two points it falls back to the maneuver's bearingAfter, and to 0 if that is also
        // absent.
        if (upComingStepLineString.coordinates().size() >= TWO_POINTS) {
          upComingStepBearingBefore = TurfMeasurement.bearing(upComingStepLineString.coordinates().get(0), upComingStepLineString.coordinates().get(upComingStepLineString.coordinates().size() - 1));
        } else if (upComingStep.maneuver().bearingAfter() != null) {
          upComingStepBearingBefore = upComingStep.maneuver().bearingAfter();
        }
        // Both bearings are wrapped into 0–360 first, so a negative location bearing compares
        // correctly with the step bearing.
        double angle = MathUtils.differenceBetweenAngles(MathUtils.wrap(upComingStepBearingBefore, 0, 360), MathUtils.wrap(rawLocation.getBearing(), 0, 360));
        if (angle < config.maxTurnCompletionOffset()) {
          callback.onShouldIncreaseIndex();
          return true;
        }
      }
    }

    // 判断是否已经转向 currentStep，是的话，向前一个step回退
    LegStep currentStep = navigationProgress.currentLegProgress.currentStepProgress.currentStep;
    if(currentStep!=null){
      boolean uturnCurrnetStep = currentStep.maneuver().modifier() != null && currentStep.maneuver().modifier().equals("uturn");
      if(uturnCurrnetStep&&currentStep.geometry()!=null){
        String currentStepGeom = currentStep.geometry();
        LineString currentStepLineString = LineString.fromPolyline(currentStepGeom,precision);
        double currentStepBearingAfter = 0;
        if (currentStepLineString.coordinates().size() >= TWO_POINTS) {
          currentStepBearingAfter = TurfMeasurement.bearing(currentStepLineString.coordinates().get(0), currentStepLineString.coordinates().get(currentStepLineString.coordinates().size() - 1));
        } else if (currentStep.maneuver().bearingAfter() != null) {
          currentStepBearingAfter = currentStep.maneuver().bearingAfter();
        }
        double angle = MathUtils.differenceBetweenAngles(MathUtils.wrap(currentStepBearingAfter, 0, 360), MathUtils.wrap(rawLocation.getBearing(), 0, 360));
        if (angle < config.maxTurnCompletionOffset()) {
          callback.onShouldDecreaseIndex();
          return true;
        }
      }

    }
    return false;
  }

  /**
   * Scans every step of the current leg for the one nearest the user; on equal distances the
   * earlier step is kept because the comparison is strict. If it lies within half the maneuver
   * zone radius, the callback is asked to calibrate to that step index. Example: a 40 m zone
   * radius means within 20 m.
   */
  private boolean closeToStepOnCurrentLeg(NavEngineConfig config,OffRouteCallback callback,Point rawLocationPoint, LegProgress currentLegProgress,int precision){
    boolean returnStatus = false;
    if(callback==null){
      return returnStatus;
    }else{
      // -1 marks that no distance has been recorded yet.
      double minDistance = -1;
      int tempIndex = -1;
      if(currentLegProgress==null){
        return returnStatus;
      }else{
        if(currentLegProgress.routeLeg.steps()!=null && currentLegProgress.routeLeg.steps().size()>0){
          List<LegStep>stepList = currentLegProgress.routeLeg.steps();
          // find the step of the current leg closest to the user
          for(int index=0;index<stepList.size();index++){
            LegStep step = stepList.get(index);
            double distance = MeasurementUtils.userTrueDistanceFromStep(rawLocationPoint, step, precision);
            if(minDistance==-1 || minDistance>distance){
              tempIndex = index;
              minDistance = distance;
            }
          }
          if(minDistance==-1){
            return returnStatus;
          }else{
            double maneuverZoneRadius = config.maneuverZoneRadius();
            if (minDistance < maneuverZoneRadius / 2) {
              callback.onShouldCalibratingIndex(tempIndex);
              returnStatus = true;
            }
          }
        }else{
          return false;
        }
      }
    }
    return returnStatus;
  }

  /**
   * With bearingValidate true, any upcoming step that is not a U-turn is skipped and false is
   * returned. For a U-turn step, the user's bearing must lie within maxTurnCompletionOffset of the
   * step bearing. The index is advanced only when the user is within half the maneuver zone radius
   * of the step.
   */
  private boolean closeToUpcomingStep(NavEngineConfig config,OffRouteCallback callback,Point rawLocationPoint, LegStep upComingStep,int precision, Location rawLocation,boolean bearingValidate){
    boolean returnStatus = false;
    if(callback==null){
      return returnStatus;
    }else{
      if(upComingStep!=null){
        boolean uturnUpcomingStep = upComingStep.maneuver().modifier() != null && upComingStep.maneuver().modifier().equals("uturn");
        if(!uturnUpcomingStep&&bearingValidate){
          return returnStatus;
        }else{
          double distanceFromUpcomingStep = MeasurementUtils.userTrueDistanceFromStep(rawLocationPoint, upComingStep, precision);
          double maneuverZoneRadius = config.maneuverZoneRadius();
          LogUtil.w("OFF-ROUTE","distanceFromUpcomingStep :"+distanceFromUpcomingStep);
          boolean isCloseToUpcomingStep = distanceFromUpcomingStep < maneuverZoneRadius / 2;
          if(uturnUpcomingStep && upComingStep.geometry()!=null){
            LineString upcomingLineString = LineString.fromPolyline(upComingStep.geometry(),precision);
            double stepBearingBefore = 0;
            if (upcomingLineString.coordinates().size() >= TWO_POINTS) {
              stepBearingBefore = TurfMeasurement.bearing(upcomingLineString.coordinates().get(0), upcomingLineString.coordinates().get(upcomingLineString.coordinates().size() - 1));
            } else if (upComingStep.maneuver().bearingAfter() != null) {
              stepBearingBefore = upComingStep.maneuver().bearingAfter();
            }
            double uturnBearingDiff = MathUtils.differenceBetweenAngles(MathUtils.wrap(stepBearingBefore, 0, 360), MathUtils.wrap(rawLocation.getBearing(), 0, 360));
            LogUtil.w("OFF-ROUTE","uturn bearingDiff :"+uturnBearingDiff);
            // A difference exactly equal to the offset still passes on to the distance test.
            if(uturnBearingDiff > config.maxTurnCompletionOffset()){
              LogUtil.w("OFF-ROUTE","differenceBetweenAngles return currentStepPoints");
              return false;
            }
            
          }
          if (isCloseToUpcomingStep) {
            LogUtil.w("OFF-ROUTE","isCloseToUpcomingStep onShouldIncreaseIndex");
            callback.onShouldIncreaseIndex();
            return true;
          } else {
            return  false;
          }
        }
      }
    }
    
    return returnStatus;
  }

  /**
   * The last step point is taken as the maneuver, and the raw point is snapped onto the step line.
   * A snap landing on the maneuver point itself returns false. The threshold is tested on the
   * buffer before the new sample is added. Example with a 50 m minimum: buffer 100,115,130 differs
   * by 30, so 140 is pushed; 140−100 = 40 > 25 sets the early flag and returns false. A later
   * spread above 50 with at least 3 entries returns true and clears the buffer.
   */
  private boolean movingAwayFromManeuver(NavProgress navigationProgress,RingBuffer<Integer> movingAwayFromManeuverCounter, List<Point> currentStepPoints, Point rawLocation, double minimumDistanceBeforeRerouting) {
    navigationProgress.currentPointIsMovingAway = false;
    currentPointBeginMovingAway = false;
    if (paramsInvalid(navigationProgress,currentStepPoints)) {
      LogUtil.w("OFF-ROUTE","movingAwayFromManeuver paramsInvalid ");
      return false;
    }
    
    LineString lineString = LineString.fromLngLats(currentStepPoints);

    Point maneuverPoint = currentStepPoints.get(currentStepPoints.size() - 1);
    Point serPointOnStep = (Point) TurfMisc.nearestPointOnLine(rawLocation, currentStepPoints).geometry();
    if(serPointOnStep!=null&&!maneuverPoint.equals(serPointOnStep)){
      boolean exceedsManeuverDistancesThreshold = checkExceedsManeuverDistancesThreshold(movingAwayFromManeuverCounter, minimumDistanceBeforeRerouting);
      if(exceedsManeuverDistancesThreshold){
        navigationProgress.currentPointIsMovingAway = true;
        currentPointBeginMovingAway = true;
        movingAwayFromManeuverCounter.clear();
        LogUtil.w("OFF-ROUTE","movingAwayFromManeuver return true ");
        return true;
      }else{
        pushNewDistanceToRingBufferIfValid(movingAwayFromManeuverCounter,lineString,maneuverPoint,serPointOnStep);
        // More than two entries are needed before the early moving-away flag is derived from the
        // spread of the buffer.
        if(movingAwayFromManeuverCounter.size()>2){
          boolean checkCurrentPointIsMovingAway = movingAwayFromManeuverCounter.peekLast() - movingAwayFromManeuverCounter.peekFirst() > minimumDistanceBeforeRerouting / 2;
          LogUtil.w("OFF-ROUTE","movingAwayFromManeuver currentPointIsMovingAway true ");
          currentPointBeginMovingAway = checkCurrentPointIsMovingAway;
        }
        LogUtil.w("OFF-ROUTE","movingAwayFromManeuver return false ");
        return false;
      }
    }else{
      LogUtil.w("OFF-ROUTE","movingAwayFromManeuver serPointOnStep == null || maneuverPoint.equals(userPointOnStep ");
      return false;
    }
    
  }

  /**
   * Measured along the step line from the snapped point to the maneuver point, not as a straight
   * line, then truncated (12.9 m becomes 12). A value not greater than the one returned by peek()
   * clears the whole buffer, so the run restarts.
   */
  private void pushNewDistanceToRingBufferIfValid(RingBuffer<Integer> ringBuffer, LineString lineString, Point stepPoint, Point serPointOnStep) {
    LineString lineStringSubStep = TurfUtils.lineSlice(serPointOnStep, stepPoint, lineString);
    double userDistanceToManeuver = TurfMeasurement.length(lineStringSubStep,"meters");
    int userDistanceToManeuverInInteger = (int) userDistanceToManeuver;
    LogUtil.w("OFF-ROUTE", "userDistanceToManeuverInInteger : "+userDistanceToManeuverInInteger);
    if (ringBuffer.isEmpty() || userDistanceToManeuverInInteger > ringBuffer.peek()) {
      ringBuffer.add(userDistanceToManeuverInInteger);
    } else {
      ringBuffer.clear();
    }
  }

  /**
   * Only the point count decides the result; the upcoming-step check is logged but not returned.
   */
  private boolean paramsInvalid(NavProgress navigationProgress,List<Point> currentStepPoints) {
    boolean invalidUpcomingStep = navigationProgress.currentLegProgress.currentStepProgress.upComingStep == null;
    boolean invalidStepPointSize = currentStepPoints.size() < TWO_POINTS;
    LogUtil.w("OFF-ROUTE","stepPoints.size() : "+currentStepPoints.size());
    LogUtil.w("OFF-ROUTE","invalidStepPointSize : "+invalidStepPointSize);
    LogUtil.w("OFF-ROUTE","invalidUpcomingStep : "+invalidUpcomingStep);
    return invalidStepPointSize;
  }

  /**
   * Needs at least three samples and a spread strictly above the minimum distance. Example: 100
   * and 160 with a 50 m minimum passes once the size reaches 3.
   */
  private boolean checkExceedsManeuverDistancesThreshold(RingBuffer<Integer> ringBuffer, double minimumDistanceBeforeRerouting) {
    return (!ringBuffer.isEmpty() && ringBuffer.peekLast() - ringBuffer.peekFirst() > minimumDistanceBeforeRerouting) && ringBuffer.size() >= 3;
  }

  
  /**
   * From API 26, the angle is computed only when bearing accuracy is in (0, 30] degrees; earlier
   * versions need horizontal accuracy of at most 4 m. A nonzero angle is compared with 30 degrees;
   * otherwise the raw bearing is compared with 60 degrees.
   */
  private boolean isBearingOutOfMixAngles(Location rawLocation,double maxAngleDeviation){
    double bearingActualAngle = 0D;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (rawLocation.hasBearingAccuracy() && rawLocation.getBearingAccuracyDegrees() > 0 && rawLocation.getBearingAccuracyDegrees() <= MIN_BEARING_ACCURACY_THRESHOLD) {
        bearingActualAngle = getBearingActualAngle(rawLocation, maxAngleDeviation);
      }
    } else if (rawLocation.getAccuracy() <= MAX_ACCURACY_THRESHOLD) {
      bearingActualAngle = getBearingActualAngle(rawLocation, maxAngleDeviation);
    }
    if (bearingActualAngle != 0D) {
      return bearingActualAngle >= MIN_BEARING_ACCURACY_THRESHOLD;
    }
    return rawLocation.getBearing() >= MAX_BEARING_ACCURACY_THRESHOLD;
    

  }

  /**
   * The allowance is accuracy plus minimumDistanceTraveledAway. Example: 10 m accuracy and 15 m
   * configured gives 25 m, so 26 m from the step is far away.
   */
  private boolean isFarAwayMetersFromRoute(Location rawLocation, double distanceFromStep,NavEngineConfig config) {
    if (rawLocation == null) {
      return false;
    }
    double accuracy = rawLocation.getAccuracy() + config.minimumDistanceTraveledAway();
    return distanceFromStep > accuracy;
  }

  /**
   * Returns 0 both when there is no usable bearing and when the bearing equals maxAngleDeviation,
   * so callers cannot tell those cases apart.
   */
  private  double getBearingActualAngle(Location rawLocation, double maxAngleDeviation) {
    if (rawLocation.getBearing() < 0 || !rawLocation.hasBearing()) {
      return 0;
    }
    return MathUtils.differenceBetweenAngles(rawLocation.getBearing(), maxAngleDeviation);
  }

  /**
   * A probability below half the threshold clears the counter and returns false. Otherwise the
   * probability is added only to an empty counter before its size is compared with
   * SIDE_ROAD_COUNT.
   */
  private boolean checkDrivingOnTheSideRoad(double inRouteProbability, double offRouteThreshold) {
    if (inRouteProbability < offRouteThreshold / 2) {
      drivingOnsideRoadCounter.clear();
      return false;
    } else {
      if (drivingOnsideRoadCounter.isEmpty()) {
        drivingOnsideRoadCounter.add(inRouteProbability);
      }
      return drivingOnsideRoadCounter.size() > SIDE_ROAD_COUNT;
    }
  }


  @Override
  public OffRouteStatus isUserOffRoute(Location rawLocation, double maxAngleDeviation,NavProgress navigationProgress,NavEngineConfig config) {

    // The new-route flag is consumed here, so the moving-away buffer is reset once per new route.
    if(navigationProgress.isNewRoute){
      movingAwayFromManeuverCounter.clear();
      navigationProgress.isNewRoute = false;
    }

    // Unqualified fixes and finished routes return ON_TRACK before any state other than the
    // new-route reset is touched.
    if(!LocationUtils.isQualifiedForStartingRoute(rawLocation)){
      return OffRouteStatus.ON_TRACK;
    }
    if (checkDistanceRemaining(navigationProgress)) {
      return OffRouteStatus.ON_TRACK;
    }

    int precision = navigationProgress.route.precision();
    double minOffRouteRadius = config.minimumDistanceBeforeRerouting();
    LegStep currentStep = navigationProgress.currentLegProgress.currentStepProgress.currentStep;
    Point rawLocationPoint = Point.fromLngLat(rawLocation.getLongitude(),rawLocation.getLatitude());
    
    double distanceAwayFromStep = MeasurementUtils.userTrueDistanceFromStep(rawLocationPoint, currentStep, precision);
    // Until gating passes, a fix that fails validOffRoute can still be reported as an intermediate
    // location if it is far from the step, but never as OFF_ROUTE.
    if(!validOffRouteCheckOfTrip){
      boolean validOffRoute = validOffRoute(rawLocation, navigationProgress,minOffRouteRadius,config.minimumDurationBeforeRerouting());
      if(!validOffRoute){
        if(isFarAwayMetersFromRoute(rawLocation,distanceAwayFromStep,config)){
          LogUtil.w("OFF-ROUTE","not validOffRoute  : OFF_ROUTE_INTERMEDIATE_LOCATION");
          return OffRouteStatus.OFF_ROUTE_INTERMEDIATE_LOCATION;
        }else{
          LogUtil.w("OFF-ROUTE","location not valid , return ON_TRACK");
          return OffRouteStatus.ON_TRACK;
        }
      }else{
        validOffRouteCheckOfTrip = true;
      }
    }

    //1、检测是否在最大偏航半径内
    boolean withRadius = userWithRadius(config,distanceAwayFromStep,rawLocation);

    LegStep upComingStep = navigationProgress.currentLegProgress.currentStepProgress.upComingStep;
    LogUtil.w("OFF-ROUTE","withRadius :"+withRadius+"---currentStepIndex : "+navigationProgress.currentLegProgress.currentStepIndex);
    // Within the radius, confirmed moving away gives OFF_ROUTE unless the user has reached the
    // upcoming step, in which case the index is advanced instead.
    if (withRadius) {
      boolean movingAwayFromManeuver = isMovingAwayFromManeuver(navigationProgress, movingAwayFromManeuverCounter, rawLocationPoint, minOffRouteRadius);
      // Computed once here and used only for the test for a heading more than 90 degrees from
      // maxAngleDeviation.
      double bearingActualAngle = getBearingActualAngle(rawLocation, maxAngleDeviation);

      if(movingAwayFromManeuver){
        boolean closeToUpcomingStep = closeToUpcomingStep(config, callback, rawLocationPoint,  upComingStep, precision,rawLocation,false);
        if(closeToUpcomingStep){
          LogUtil.w("OFF-ROUTE","closeToUpcomingStep ON_TRACK");
          return OffRouteStatus.ON_TRACK;
        }else{
          // The snap counter is cleared whenever OFF_ROUTE is reported from the confirmed
          // moving-away path.
          snapDistanceTracker.clearCounter();
          LogUtil.w("OFF-ROUTE","closeToUpcomingStep false OFF_ROUTE");
          return OffRouteStatus.OFF_ROUTE;
        }

      }else{
        // 正常前进中,判断是否UTurn到 current step
        if(currentPointBeginMovingAway && bearingActualAngle>90){
          //检测是否完成 uturn，correct step Index to current index (decrease)
          boolean correctStepIndexForUTurn = correctStepIndexForUTurn(navigationProgress, rawLocation,config,callback);
          // After an index correction, the flag and buffer are cleared so the next fix starts a
          // fresh sample run on the corrected step.
          if(correctStepIndexForUTurn){
            currentPointBeginMovingAway = false;
            movingAwayFromManeuverCounter.clear();
            return OffRouteStatus.ON_TRACK;
          }else{
            // While drifting backwards, a valid snap is reported as an intermediate location
            // rather than off route.
            boolean snapValid = snapDistanceTracker.verify(distanceAwayFromStep, rawLocation,config);
            LogUtil.w("OFF-ROUTE","isSnapValid : "+snapValid);
            if(snapValid){
              return OffRouteStatus.OFF_ROUTE_INTERMEDIATE_LOCATION;
            }else{
              boolean closeToUpcomingStep = closeToUpcomingStep(config, callback, rawLocationPoint,  upComingStep, precision,rawLocation,false);
              if(closeToUpcomingStep){
                LogUtil.w("OFF-ROUTE","closeToUpcomingStep ON_TRACK ");
                currentPointBeginMovingAway = false;
                return OffRouteStatus.ON_TRACK;
              }else{
                return OffRouteStatus.OFF_ROUTE;
              }
              
            }
          }
        }else{
          // snap有效时返回 ON_TRACK，否则检测upcoming step 和高速
          boolean validSanp = snapDistanceTracker.verify(distanceAwayFromStep, rawLocation,config);
          // On the normal forward path, a valid snap is enough for ON_TRACK.
          if(validSanp){
            LogUtil.w("OFF-ROUTE","return offRouteStatus : ON_TRACK");
            return OffRouteStatus.ON_TRACK;
          }
          // bearingValidate true here, so only a U-turn upcoming step can rescue the fix on this
          // path.
          boolean closeToUpcomingStep = closeToUpcomingStep(config, callback, rawLocationPoint, upComingStep, precision,rawLocation, true);
          if(closeToUpcomingStep){
            LogUtil.w("OFF-ROUTE","closeToUpcomingStep ON_TRACK");
            return OffRouteStatus.ON_TRACK;
          }
          // Highway steps are treated as on track even when the snap check and the upcoming-step
          // check both fail.
          if (RouteUtils.isInHighway(navigationProgress.currentLegProgress.currentStepProgress.currentStep)) {
            LogUtil.w("OFF-ROUTE","Current step is In Highway ");
            return OffRouteStatus.ON_TRACK;
          }
          LogUtil.w("OFF-ROUTE","is not SnapValid OFF_ROUTE ");
          return OffRouteStatus.OFF_ROUTE;
        }
      }
    } else {
      //2、判断是否过了下一个step
      boolean closeToUpcomingStep = closeToUpcomingStep(config, callback, rawLocationPoint, upComingStep, precision,rawLocation, false);
      // Outside the radius, reaching the upcoming step is tried first, then any nearby step of the
      // leg.
      if(closeToUpcomingStep){
        LogUtil.w("OFF-ROUTE","closeToUpcomingStep ON_TRACK ");
        return OffRouteStatus.ON_TRACK;
      }
      
      //3、检测DrivingOnTheSide (maneuverZoneRadius/2)
      boolean drivingOnTheSideRoad = closeToStepOnCurrentLeg(config, callback, rawLocationPoint, navigationProgress.currentLegProgress, navigationProgress.route.precision());
      // A nearby step of the leg was found and the index was calibrated to it, so the fix counts
      // as on track.
      if(drivingOnTheSideRoad){
        return OffRouteStatus.ON_TRACK;
      }
      
      //4、接近路线中心判断
      boolean validSanpForIntermediateLocation = snapDistanceTracker.verify(distanceAwayFromStep, rawLocation,config);
      // A valid snap outside the radius gives an intermediate location; otherwise the fix is
      // reported as beyond the maximum radius.
      if(validSanpForIntermediateLocation){
        return OffRouteStatus.OFF_ROUTE_INTERMEDIATE_LOCATION;
      }else{
        LogUtil.w("OFF-ROUTE","OffRouteDetector check final return OFF_ROUTE");
        return OffRouteStatus.OFF_ROUTE_OUT_OF_MAX_RADIUS;
      }
    }
  }

  @Override
  public void setOffRouteCallback(OffRouteCallback callback) {
    this.callback = callback;
  }

  /**
   * Reflects only the most recent movingAwayFromManeuver call, which clears the flag on entry.
   */
  @Override public boolean isCurrentMovingAway() {
    return currentPointBeginMovingAway;
  }

  @Override
  public void resetMovingAwayFromManeuverCounter() {
    // Clears both the sample buffer and the snap counter, so moving-away and snap checks restart
    // from empty.
    movingAwayFromManeuverCounter.clear();
    snapDistanceTracker.clearCounter();
  }

  @Override
  public void updateLastReroutePoint(Location rawLocation) {
    validOffRouteCheckOfTrip = false;
    lastRerouteTimestamp = rawLocation.getTime();
    lastReroutePoint = Point.fromLngLat(rawLocation.getLongitude(), rawLocation.getLatitude());
    snapDistanceTracker.clearCounter();
    LogUtil.w("OFF-ROUTE"," updateLastReroutePoint");
  }
}
