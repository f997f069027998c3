package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.instruction.BannerInstructions;

/**
 * One banner entry for a step of a leg. Every field is fixed at construction except shown.
 */
public final class BannerStep {
    public final BannerInstructions bannerInstructions;
    public final int stepIndex;
    public final String instructionText;
    public final double distance;
    public final boolean isFinalStep;
    public final int maneuverType;
    public final boolean isEnabled;
    public final int legIndex;
    public boolean shown = false;

    /**
     * The argument order differs from the field order: enabled comes second and the banner comes
     * last.
     */
    public BannerStep(int stepIndex, boolean enabled, int legIndex, String instructionText, double distance, int maneuverType, boolean isFinalStep, BannerInstructions banner) {
        this.bannerInstructions = banner;
        this.stepIndex = stepIndex;
        this.instructionText = instructionText;
        this.distance = distance;
        this.isFinalStep = isFinalStep;
        this.maneuverType = maneuverType;
        this.isEnabled = enabled;
        this.legIndex = legIndex;
    }
}
