package ai.garvevel.navigation.core.navigation;

import ai.garvevel.kits.geojson.Point;
import ai.garvevel.navigation.core.milestone.Milestone;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.utils.MeasurementUtils;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps of the route processor's work on one fix.
 */
final class NavigationHelper {

    private NavigationHelper() {
    }

    /**
     * The session's milestones that occur between the two progress states.
     */
    static List<Milestone> checkMilestones(NavProgress previous, NavProgress current, GarvevelNav navigation) {
        List<Milestone> occurring = new ArrayList<>();
        for (Milestone milestone : navigation.getMilestones()) {
            if (milestone.isOccurring(previous, current)) {
                occurring.add(milestone);
            }
        }
        return occurring;
    }

    /**
     * The fix snapped to the route by the session's snap engine, or the fix itself when snapping
     * is off.
     */
    static Location buildSnappedLocation(GarvevelNav navigation, boolean snapToRoute, Location location,
                                         NavProgress progress) {
        if (!snapToRoute) {
            return location;
        }
        return navigation.getSnapEngine().snapLocation(location, progress);
    }

    /**
     * True when the snap engine judges that the raw fix should be shown instead of the snapped one,
     * for example when its heading is far from the route's.
     */
    static boolean needUseRawLocation(GarvevelNav navigation, NavProgress progress, Location rawLocation,
                                      Location snappedLocation) {
        return navigation.getSnapEngine().isValidSnap(rawLocation, snappedLocation, progress);
    }

    /**
     * Meters from the fix to the current step's geometry.
     */
    static double trueDistanceFromProgress(NavProgress progress, Location location) {
        return MeasurementUtils.userTrueDistanceFromStep(
                Point.fromLngLat(location.getLongitude(), location.getLatitude()),
                progress.currentLegProgress.currentStepProgress.currentStep,
                progress.route.precision());
    }
}
