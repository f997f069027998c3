package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.instruction.BannerInstructions;

/**
 * One banner entry for a step of a leg. Every field is fixed at construction except
 * isFirstInstruction.
 */
public final class BannerStep {
    public final BannerInstructions bannerInstructions;
    public final int viewType;
    public final String name;
    public final double legDuration;
    public final boolean isLastLeg;
    public final int legIndex;
    public final boolean expanded;
    public final int sectionIndex;
    public boolean isFirstInstruction = false;

    /**
     * The argument order differs from the field order: expanded comes second and the banner comes
     * last.
     */
    public BannerStep(int viewType, boolean expanded, int sectionIndex, String name, double legDuration, int legIndex, boolean isLastLeg, BannerInstructions banner) {
        this.bannerInstructions = banner;
        this.viewType = viewType;
        this.name = name;
        this.legDuration = legDuration;
        this.isLastLeg = isLastLeg;
        this.legIndex = legIndex;
        this.expanded = expanded;
        this.sectionIndex = sectionIndex;
    }
}
