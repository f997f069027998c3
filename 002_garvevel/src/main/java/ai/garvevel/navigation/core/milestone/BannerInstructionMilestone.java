package ai.garvevel.navigation.core.milestone;

import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.instruction.BannerInstructions;
import ai.garvevel.navigation.core.instruction.Instruction;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.StepProgress;
import ai.garvevel.navigation.internal.core.BannerDistanceComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Occurs when the user comes within a banner's distanceAlongGeometry of the end of the current
 * step, so the banner for the upcoming maneuver can be shown. Each banner of a step is shown once,
 * farthest first; when one fix passes several, only the nearest is shown. Entering another step
 * starts again from that step's banners.
 */
public class BannerInstructionMilestone extends Milestone {

    private LegStep trackedStep;
    private final List<BannerInstructions> pending = new ArrayList<>();
    private BannerInstructions bannerInstructions;

    private BannerInstructionMilestone(Builder builder) {
        super(builder);
    }

    @Override
    public boolean isOccurring(NavProgress previous, NavProgress current) {
        StepProgress stepProgress = current.currentLegProgress.currentStepProgress;
        if (stepProgress.currentStep != trackedStep) {
            trackedStep = stepProgress.currentStep;
            pending.clear();
            if (trackedStep.bannerInstructions() != null) {
                pending.addAll(trackedStep.bannerInstructions());
                Collections.sort(pending, new BannerDistanceComparator());
            }
        }
        BannerInstructions reached = null;
        while (!pending.isEmpty() && pending.get(0).distanceAlongGeometry() >= stepProgress.distanceRemaining) {
            reached = pending.remove(0);
        }
        if (reached == null) {
            return false;
        }
        bannerInstructions = reached;
        return true;
    }

    /**
     * An instruction giving the primary text of the last banner reached.
     */
    @Override
    public Instruction getInstruction() {
        return new Instruction() {
            @Override
            public String formatInstruction(NavProgress navProgress) {
                if (bannerInstructions == null || bannerInstructions.primary() == null) {
                    return "";
                }
                return bannerInstructions.primary().text();
            }
        };
    }

    /**
     * The banner reached last, or null before the first one.
     */
    public BannerInstructions getBannerInstructions() {
        return bannerInstructions;
    }

    public static final class Builder extends Milestone.Builder {
        @Override
        public BannerInstructionMilestone build() {
            return new BannerInstructionMilestone(this);
        }
    }
}
