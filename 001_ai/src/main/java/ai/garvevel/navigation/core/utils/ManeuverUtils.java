package ai.garvevel.navigation.core.utils;

import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.StepManeuver;
import ai.garvevel.navigation.core.R;
import ai.garvevel.navigation.core.navigation.NavigationConstants;

/**
 * Classifies maneuvers and picks their icons.
 */
public final class ManeuverUtils {

  private ManeuverUtils() {
  }

  public static boolean isUTurn(String modifier) {
    return NavigationConstants.STEP_MANEUVER_MODIFIER_UTURN.equals(modifier);
  }

  /**
   * True for maneuver types that change roads at a junction: turn, end of road, fork and ramps.
   */
  public static boolean isTurnManeuver(String type) {
    return NavigationConstants.STEP_MANEUVER_TYPE_TURN.equals(type)
        || NavigationConstants.STEP_MANEUVER_TYPE_END_OF_ROAD.equals(type)
        || NavigationConstants.STEP_MANEUVER_TYPE_FORK.equals(type)
        || NavigationConstants.STEP_MANEUVER_TYPE_ON_RAMP.equals(type)
        || NavigationConstants.STEP_MANEUVER_TYPE_OFF_RAMP.equals(type);
  }

  public static boolean isRoundaboutManeuver(StepManeuver maneuver) {
    if (maneuver == null || maneuver.type() == null) {
      return false;
    }
    String type = maneuver.type();
    return NavigationConstants.STEP_MANEUVER_TYPE_ROUNDABOUT.equals(type)
        || NavigationConstants.STEP_MANEUVER_TYPE_ROTARY.equals(type)
        || NavigationConstants.STEP_MANEUVER_TYPE_ROUNDABOUT_TURN.equals(type)
        || NavigationConstants.STEP_MANEUVER_TYPE_EXIT_ROUNDABOUT.equals(type)
        || NavigationConstants.STEP_MANEUVER_TYPE_EXIT_ROTARY.equals(type);
  }

  /**
   * Icon of the step's maneuver. uTurnDirection comes from PointsUtils.calculateUTurnDirection
   * and picks the side a U-turn is drawn on.
   */
  public static int getManeuverResource(LegStep step, int uTurnDirection) {
    StepManeuver maneuver = step == null ? null : step.maneuver();
    if (maneuver == null) {
      return R.drawable.ic_navigation;
    }
    if (NavigationConstants.STEP_MANEUVER_TYPE_ARRIVE.equals(maneuver.type())) {
      return R.drawable.ic_maneuver_arrive;
    }
    String modifier = maneuver.modifier();
    if (isUTurn(modifier)) {
      return uTurnDirection == PointsUtils.U_TURN_RIGHT
          ? R.drawable.ic_maneuver_uturn_right : R.drawable.ic_maneuver_uturn_left;
    }
    if (modifier != null && modifier.contains(NavigationConstants.STEP_MANEUVER_MODIFIER_LEFT)) {
      return R.drawable.ic_maneuver_turn_left;
    }
    if (modifier != null && modifier.contains(NavigationConstants.STEP_MANEUVER_MODIFIER_RIGHT)) {
      return R.drawable.ic_maneuver_turn_right;
    }
    return R.drawable.ic_maneuver_straight;
  }
}
