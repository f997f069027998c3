/*
 * Measures how far a roundabout is travelled, from the bearing before the entry step to the
 * bearing after the exit step: 180 is straight through, less is an earlier exit. Traffic turns
 * counterclockwise where it drives on the right and clockwise where it drives on the left, and the
 * modifier is set from that angle.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.kits.directions.models.LegStep;

public final class RoundaboutAngleResolver {
  private final LegStep from;
  private final LegStep to;
  private final boolean leftSide;

  public RoundaboutAngleResolver(LegStep from, LegStep to, String drivingSide) {
    this.from = from;
    this.to = to;
    this.leftSide = "left".equals(drivingSide);
  }

  /** The angle travelled in degrees, in (0, 360], or 0 when a bearing is missing. */
  public double calculateAngle() {
    if (from == null || to == null || from.maneuver() == null || to.maneuver() == null) {
      return 0;
    }
    Double entry = from.maneuver().bearingBefore();
    Double exit = to.maneuver().bearingAfter();
    if (entry == null || exit == null) {
      return 0;
    }
    double turn = leftSide ? exit - entry : entry - exit;
    double angle = ((180 + turn) % 360 + 360) % 360;
    return angle == 0 ? 360 : angle;
  }

  /** The modifier for the measured angle; the given one when no angle can be measured. */
  public String adjustModifier(String modifier) {
    double angle = calculateAngle();
    if (angle == 0) {
      return modifier;
    }
    String near = leftSide ? "left" : "right";
    String far = leftSide ? "right" : "left";
    if (angle < 60) {
      return "sharp " + near;
    } else if (angle < 120) {
      return near;
    } else if (angle < 160) {
      return "slight " + near;
    } else if (angle <= 200) {
      return "straight";
    } else if (angle <= 240) {
      return "slight " + far;
    } else if (angle <= 300) {
      return far;
    }
    return "sharp " + far;
  }
}
