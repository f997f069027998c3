package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.instruction.BannerInstructions;

import java.util.ArrayList;

/**
 * Only completed can change after construction; points is stored as passed, not copied.
 */
public final class InstructionStep {
    public final String name;
    public final ArrayList<BannerInstructions> points;
    public final int duration;
    public final double distance;
    public final int type;
    public boolean completed;
    public final boolean isLast;
    public final int sectionIndex;

    /**
     * The argument order differs from the field order: sectionIndex and type come first.
     */
    public InstructionStep(int sectionIndex, int type, String name, ArrayList<BannerInstructions> points, int duration, double distance, boolean isLast, boolean completed) {
        this.name = name;
        this.points = points;
        this.sectionIndex = sectionIndex;
        this.duration = duration;
        this.distance = distance;
        this.isLast = isLast;
        this.completed = completed;
        this.type = type;
    }

}
