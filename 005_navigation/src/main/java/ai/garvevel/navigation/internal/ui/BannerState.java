/*
 * Builds a snapshot of banner content for one navigation progress update. It looks up the primary
 * and secondary banner text for the current step at its remaining distance, and the primary banner
 * for the upcoming step at that step's full distance. Each banner's angle is copied out as a Float
 * when present. The text getters read fields of a ManeuverInstruction built from the same progress
 * and formatter.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.instruction.BannerText;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.StepProgress;
import ai.garvevel.navigation.core.utils.DistanceFormatter;
import ai.garvevel.navigation.core.utils.RouteUtils;

public class BannerState {
    public final NavProgress progress;
    public final ManeuverInstruction strings;
    public BannerText primaryBanner;
    public BannerText secondaryBanner;
    public BannerText upcomingBanner;
    /**
     * Stays null unless the primary banner exists and carries degrees, so readers must null-check
     * it.
     */
    public Float primaryDegrees = null;
    /**
     * Stays null when there is no upcoming step, no upcoming banner, or no degrees on it.
     */
    public Float upcomingDegrees = null;

    public BannerState(DistanceFormatter distanceFormatter, NavProgress progress) {
        this.progress = progress;
        RouteUtils routeUtils = new RouteUtils();
        strings = new ManeuverInstruction(distanceFormatter, progress);
        StepProgress stepProgress = progress.currentLegProgress.currentStepProgress;
        LegStep currentStep = stepProgress.currentStep;
        LegStep upComingStep = stepProgress.upComingStep;
        // The int cast drops the fraction before the value widens back to double, so a remaining
        // distance of 123.9 is looked up as 123.0.
        double d = (int) stepProgress.distanceRemaining;

        // The same lookup runs twice on the current step, with the last flag true for primary and
        // false for secondary.
        primaryBanner = routeUtils.findCurrentBannerText(currentStep, d, true);
        secondaryBanner = routeUtils.findCurrentBannerText(currentStep, d, false);
        if (upComingStep != null) {
            // The upcoming step is looked up at its full distance, not at a remaining distance.
            upcomingBanner = routeUtils.findCurrentBannerText(upComingStep, upComingStep.distance(), true);
            if (upcomingBanner != null && upcomingBanner.degrees() != null) {
                upcomingDegrees = (float) upcomingBanner.degrees().doubleValue();
            }
        }
        if (primaryBanner != null && primaryBanner.degrees() != null) {
            primaryDegrees = (float) primaryBanner.degrees().doubleValue();
        }
    }

    /**
     * Returns the type field of strings; each getter below returns a different ManeuverInstruction
     * field.
     */
    public String getDistanceText() {
        return strings.type;
    }

    public String getPrimaryText() {
        return strings.modifier;
    }

    public String getSecondaryText() {
        return strings.followOnModifier;
    }

    public String getInstructionText() {
        return strings.followOnType;
    }
}
