/*
 * Bundles the previous, current and upcoming route steps into one value; the constructor stores
 * them as passed and each getter returns its step unchanged.
 */
package ai.garvevel.navigation.core.offroute;

import ai.garvevel.kits.directions.models.LegStep;

import androidx.annotation.Nullable;

public class RouteCtx {

    private LegStep preStep;
    private LegStep currentStep;
    private LegStep upcomingStep;


    /**
     * No argument is checked, so callers must handle a null from every getter.
     */
    public RouteCtx(LegStep preStep, LegStep currentStep, LegStep upcomingStep) {
        this.preStep = preStep;
        this.currentStep = currentStep;
        this.upcomingStep = upcomingStep;
    }

    @Nullable
    public LegStep getCurrentStep() {
        return currentStep;
    }

    @Nullable
    public LegStep getUpcomingStep() {
        return upcomingStep;
    }

    @Nullable
    public LegStep getPreStep() {
        return preStep;
    }


    @Override
    public String toString() {
        return String.format("RouteCtx(preStep=%s, currentStep=%s, upcomingStep=%s,)", preStep, currentStep, upcomingStep);
    }
}
