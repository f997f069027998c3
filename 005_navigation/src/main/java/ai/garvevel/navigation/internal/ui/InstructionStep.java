package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.instruction.BannerInstructions;

import java.util.ArrayList;

/**
 * Only expanded can change after construction; points is stored as passed, not copied.
 */
public final class InstructionStep {
    public final String name;
    public final ArrayList<BannerInstructions> points;
    public final int legIndex;
    public final double legDuration;
    public final int sectionIndex;
    public boolean expanded;
    public final boolean isLast;
    public final int viewType;

    /**
     * The argument order differs from the field order: viewType and sectionIndex come first.
     */
    public InstructionStep(int viewType, int sectionIndex, String name, ArrayList<BannerInstructions> points, int legIndex, double legDuration, boolean isLast, boolean expanded) {
        this.name = name;
        this.points = points;
        this.viewType = viewType;
        this.legIndex = legIndex;
        this.legDuration = legDuration;
        this.isLast = isLast;
        this.expanded = expanded;
        this.sectionIndex = sectionIndex;
    }

}
