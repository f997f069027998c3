/*
 * Contract that each off-route detector fills in. For each fix it classifies the puck with
 * detectState, scores measurements into a DecisionResult with decide, and suggests step index
 * changes. Route context and a callback are pushed in from outside. The parallel-road sampling
 * hook, the probe hook and close all default to doing nothing, so only detectors that need them
 * override them.
 */
package ai.garvevel.navigation.core.offroute;

import ai.garvevel.navigation.core.navigation.NavEngineConfig;
import ai.garvevel.navigation.core.navigator.NavProgress;

import android.location.Location;

import androidx.annotation.Nullable;

/**
 * Abstract base class for off-route detection algorithms.
 * Provides a unified interface for different off-route detection implementations.
 */
public abstract class OffRoute {


  /**
   * Evaluates the navigation state for the current location fix.
   *
   * @param location the user current location fix
   * @param locationThreshold the distance threshold compared to the base road value
   * @param navProgress the user navigation progress
   * @return the detect result of the current location
   */
  public abstract NavigationState detectState(
    Location location,
    double locationThreshold,
    NavProgress navProgress);

  /**
   * Sets the off-route callback for this implementation.
   *
   * @param offRouteCallback the callback to be set
   */
  public abstract void setOffRouteCallback(OffRouteCallback offRouteCallback);

  /**
   * Resets the counter used to track movement away from the current maneuver point.
   */
  public abstract void resetMovingAwayFromManeuverCounter();

  /**
   * Updates the parallel-road sampling window with incoming location and progress data.
   *
   * @param rawLoc raw GPS fix.
   * @param navProgress latest navigation progress snapshot.
   * @param cfg active navigation configuration.
   */
  public void updateParallelRoadSamples(
    @Nullable Location rawLoc,
    @Nullable NavProgress navProgress,
    @Nullable NavEngineConfig cfg
  ) {}

  /**
   * Performs a detailed parallel-road probe when requested by the decision engine.
   */
  public void performParallelRoadProbeIfRequested(
    boolean requestSuspectCheck,
    @Nullable Location rawLoc,
    @Nullable NavProgress navProgress,
    @Nullable NavEngineConfig cfg
  ) {}

  /**
   * Turns one pose and its measured features into a state, a debug snapshot and behaviour flags.
   */
  public abstract DecisionResult decide(Pose pose, DecisionFeatures features);

  public abstract void updateRouteContext(RouteCtx routeCtx);

  /**
   * Exposes the region profile currently in effect, which callers can pass back into
   * getStepAdjustmentSuggestion.
   */
  public abstract RegionProfile getCurrentProfile();

  /**
   * Takes the same pose and features as decide, plus a profile and the current step index, and
   * returns the suggestion type defined in OffRouteDecisionEngine.
   */
  public abstract OffRouteDecisionEngine.StepAdjustmentSuggestion getStepAdjustmentSuggestion(Pose pose, DecisionFeatures features, RegionProfile profile, int stepIndex);

  /**
   * Releases any resources held by this off-route implementation.
   * Default implementation does nothing.
   */
  public void close() {
    // Default implementation - subclasses can override if needed
  }
}
