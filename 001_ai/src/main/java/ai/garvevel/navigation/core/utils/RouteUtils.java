package ai.garvevel.navigation.core.utils;

import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.kits.directions.models.RoutingBearing;
import ai.garvevel.kits.directions.models.instruction.BannerInstructions;
import ai.garvevel.kits.directions.models.instruction.BannerText;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.navigation.core.milestone.BannerInstructionMilestone;
import ai.garvevel.navigation.core.milestone.Milestone;
import ai.garvevel.navigation.core.navigation.NavigationConstants;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.StepProgress;
import ai.garvevel.navigation.internal.core.BannerDistanceComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Questions about a route and the user's place on it: which waypoints are still ahead, which
 * banner applies at a distance, whether a milestone announces an arrival.
 */
public class RouteUtils {

  /**
   * The request's waypoints not reached yet: the stops at the end of the current leg and of every
   * later leg except the last, whose end is the destination. lastWaypointPromoted tells that the
   * last waypoint was taken out of the list to become the destination, which leaves one leg more
   * than the list accounts for. Returns a new, mutable list.
   */
  public static List<Point> calcRemainingWaypoints(NavProgress progress, RouteRequestParams params,
                                                   boolean lastWaypointPromoted) {
    List<Point> remaining = new ArrayList<>();
    if (params == null || params.waypoints() == null || progress == null) {
      return remaining;
    }
    List<Point> waypoints = params.waypoints();
    int from = Math.max(0, progress.currentLegIndex);
    for (int i = from; i < waypoints.size(); i++) {
      remaining.add(waypoints.get(i));
    }
    if (lastWaypointPromoted && progress.remainingWaypoints <= 1) {
      // On the leg ending at the promoted stop, no listed waypoint is ahead any more.
      remaining.clear();
    }
    return remaining;
  }

  /**
   * One bearing per waypoint, accepting any direction of approach (0 with a range of 180).
   */
  public static List<RoutingBearing> calcWayPointsBearing(List<Point> waypoints) {
    List<RoutingBearing> bearings = new ArrayList<>();
    if (waypoints == null) {
      return bearings;
    }
    for (int i = 0; i < waypoints.size(); i++) {
      bearings.add(new RoutingBearing(0, 180));
    }
    return bearings;
  }

  public boolean isLastLeg(NavProgress progress) {
    if (progress.route.legs() == null) {
      return true;
    }
    return progress.currentLegIndex >= progress.route.legs().size() - 1;
  }

  /**
   * True for a banner milestone fired while the next maneuver of the leg is the arrival, so the
   * banner announces the arrival at a waypoint or at the destination.
   */
  public boolean isArrivalEvent(NavProgress progress, Milestone milestone) {
    if (!(milestone instanceof BannerInstructionMilestone) || progress == null
        || progress.currentLegProgress == null || progress.currentLegProgress.currentStepProgress == null) {
      return false;
    }
    StepProgress stepProgress = progress.currentLegProgress.currentStepProgress;
    LegStep step = stepProgress.upComingStep != null ? stepProgress.upComingStep : stepProgress.currentStep;
    return step != null && step.maneuver() != null
        && NavigationConstants.STEP_MANEUVER_TYPE_ARRIVE.equals(step.maneuver().type());
  }

  /**
   * The banner shown with stepDistanceRemaining meters left on the step: the one with the smallest
   * distanceAlongGeometry that is still at least stepDistanceRemaining, or, before the first one is
   * reached, the step's first banner. Null when the step has no banners.
   */
  public BannerInstructions findCurrentBannerInstructions(LegStep step, double stepDistanceRemaining) {
    if (step == null || step.bannerInstructions() == null || step.bannerInstructions().isEmpty()) {
      return null;
    }
    List<BannerInstructions> banners = new ArrayList<>(step.bannerInstructions());
    Collections.sort(banners, new BannerDistanceComparator());
    BannerInstructions current = banners.get(0);
    for (BannerInstructions banner : banners) {
      if (banner.distanceAlongGeometry() >= stepDistanceRemaining) {
        current = banner;
      }
    }
    return current;
  }

  /**
   * The primary or secondary text of the current banner, or null.
   */
  public BannerText findCurrentBannerText(LegStep step, double stepDistanceRemaining, boolean findPrimary) {
    BannerInstructions banner = findCurrentBannerInstructions(step, stepDistanceRemaining);
    if (banner == null) {
      return null;
    }
    return findPrimary ? banner.primary() : banner.secondary();
  }
}
