/*
 * Base class for off-route detection strategies. Subclasses must supply the decision, the
 * step-adjustment suggestion, the current route profile, the counter reset and the route-context
 * update. The parallel-road hooks and close are empty defaults that subclasses override only when
 * needed.
 */
package ai.garvevel.navigation.core.offroute;

import ai.garvevel.navigation.core.navigation.NavEngineConfig;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.internal.core.DecisionInput;
import ai.garvevel.navigation.internal.core.DecisionResult;
import ai.garvevel.navigation.internal.core.OffRouteMetrics;
import ai.garvevel.navigation.internal.core.RouteProfile;
import ai.garvevel.navigation.internal.core.RouteStepContext;

import android.location.Location;

public abstract class OffRoute {
    
    /**
     * Empty by default, so subclasses without parallel-road handling need not override it.
     */
    public void updateParallelRoadSamples(Location location, NavProgress navProgress, NavEngineConfig engineConfig) {
    }

    public void performParallelRoadProbeIfRequested(boolean offRoute, Location location, NavProgress navProgress, NavEngineConfig engineConfig) {
    }

    /**
     * Empty default; subclasses that hold resources override it to release them.
     */
    public void close() {
    }

    public abstract DecisionResult decide(DecisionInput input, OffRouteMetrics metrics);

    public abstract OffRouteDecisionEngine$StepAdjustmentSuggestion getStepAdjustmentSuggestion(DecisionInput input, OffRouteMetrics metrics, RouteProfile routeProfile, int i);

    public abstract RouteProfile getCurrentProfile();

    public abstract void resetMovingAwayFromManeuverCounter();

    public abstract void updateRouteContext(RouteStepContext routeStepContext);
}
