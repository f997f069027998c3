package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.offroute.PuckState;

import java.util.Objects;

/**
 * Tracks whether the puck is snapped to a route, and the farthest distance reached on it.
 * maxDistance only grows until the route geometry or precision changes.
 */
public final class PuckStateTracker {

  public PuckState puckState = PuckState.RAW;
  public boolean hasRoute = false;
  public String geometry = null;
  public int precision = -1;
  public double maxDistance = 0d;

  public final void update(NavProgress progress) {
    // Null progress clears the state but keeps geometry and maxDistance, so isProgressOn can still
    // return true afterwards.
    if (progress == null) {
      puckState = PuckState.RAW;
      hasRoute = false;
      return;
    }
    PuckState state = progress.getPuckState();
    puckState = (state != null) ? state : PuckState.RAW;

    String g = (progress.route == null) ? null : progress.route.geometry();
    if (g == null) {
      hasRoute = false;
      return;
    }
    int p = progress.route.precision();
    hasRoute = true;
    // The reached distance is reset only when the geometry or precision changes; repeated updates
    // for the same route keep it.
    if (!Objects.equals(geometry, g) || precision != p) {
      geometry = g;
      precision = p;
      maxDistance = 0d;
    }
  }

  /**
   * Checks if the puck is currently snapped and on the given route geometry.
   *
   * @param geometry The route geometry to check against.
   * @return true if the puck is snapped and on the route, false otherwise.
   */
  public final boolean isSnappedOn(String geometry) {
    return puckState == PuckState.SNAPPED && hasRoute && Objects.equals(this.geometry, geometry);
  }

  /**
   * Advances the tracked distance on the route if the puck is depicted as snapped. Updates the
   * maximum distance reached.
   *
   * @param geometry The route geometry to track against.
   * @param dist The new distance to evaluate.
   * @return true if the tracked distance was advanced, false otherwise.
   */
  public final boolean advanceDistance(String geometry, double dist) {
    // Rejects NaN, infinite and non-increasing values, e.g. with a maximum of 100 a distance of
    // 100 returns false.
    if (!isSnappedOn(geometry) || !Double.isFinite(dist) || dist <= maxDistance) {
      return false;
    }
    maxDistance = dist;
    return true;
  }

  /**
   * Checks if the current progress is on the given route geometry and if any distance has been
   * traveled.
   *
   * @param geometry The route geometry to check against.
   * @return true if progress is on the route and distance > 0, false otherwise.
   */
  public final boolean isProgressOn(String geometry) {
    return maxDistance > 0d && geometry != null && Objects.equals(this.geometry, geometry);
  }
}
