package ai.garvevel.navigation.core.tunnel;

import ai.garvevel.kits.directions.models.StepIntersection;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.StepProgress;

import android.location.Location;

/** Decides whether the user is in a tunnel: the intersection the progress is at is classed "tunnel". */
public final class TunnelAuthority {

    private TunnelAuthority() {
    }

    public static boolean isInTunnel(Location location, NavProgress progress) {
        if (progress == null || progress.currentLegProgress == null) {
            return false;
        }
        StepProgress step = progress.currentLegProgress.currentStepProgress;
        StepIntersection intersection = step == null ? null : step.currentIntersection;
        return intersection != null && intersection.classes() != null
                && intersection.classes().contains(RoadClass.TUNNEL);
    }
}
