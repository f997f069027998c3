package ai.garvevel.navigation.core.location.reckoning;

import ai.garvevel.navigation.core.navigator.NBNavigator;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.internal.core.DeadReckoningState2;
import ai.garvevel.navigation.internal.core.NavigationState;

import android.location.Location;

import java.util.List;

/**
 * Turns the route ahead of the navigator's progress into made-up fixes, one step per call, spaced
 * delayMs apart at the speed of the last real fix. The fixes carry this class's name as their
 * provider, which is how the session tells them from real ones.
 */
public class GarveVelDeadReckoningRouteConverter {

    private final DeadReckoningState2 predictor;

    public GarveVelDeadReckoningRouteConverter(NBNavigator navigator, Location lastLocation, int delayMs) {
        NavigationState state = new NavigationState();
        NavProgress progress = navigator.getCurrent();
        state.progress = progress;
        predictor = new DeadReckoningState2(state, lastLocation);
        predictor.intervalMs = delayMs;
        predictor.stepDistance = lastLocation.getSpeed() * delayMs / 1000f;
    }

    /**
     * The fixes along the next step of the route, starting from the step start.
     */
    public List<Location> toLocations() {
        return toLocations(false);
    }

    /**
     * The fixes along the next step of the route; with includeJump the first call starts two
     * seconds of travel ahead of the current position instead of at the step start.
     */
    public List<Location> toLocations(boolean includeJump) {
        return predictor.predictLocations(includeJump);
    }

    public boolean isMultiLegRoute() {
        return predictor.route != null && predictor.route.legs() != null && predictor.route.legs().size() > 1;
    }
}
