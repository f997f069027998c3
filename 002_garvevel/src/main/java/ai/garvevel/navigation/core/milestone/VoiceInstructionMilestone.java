package ai.garvevel.navigation.core.milestone;

import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.instruction.VoiceInstructions;
import ai.garvevel.navigation.core.instruction.Instruction;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.StepProgress;
import ai.garvevel.navigation.internal.core.VoiceDistanceComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Occurs when the user comes within a voice instruction's distanceAlongGeometry of the end of the
 * current step. Each voice instruction of a step is announced once, farthest first; when one fix
 * passes several of them, only the nearest is announced and the others are dropped. Entering
 * another step starts again from that step's instructions.
 */
public class VoiceInstructionMilestone extends Milestone {

    private LegStep trackedStep;
    private final List<VoiceInstructions> pending = new ArrayList<>();
    private VoiceInstructions voiceInstructions;

    private VoiceInstructionMilestone(Builder builder) {
        super(builder);
    }

    @Override
    public boolean isOccurring(NavProgress previous, NavProgress current) {
        StepProgress stepProgress = current.currentLegProgress.currentStepProgress;
        if (stepProgress.currentStep != trackedStep) {
            trackedStep = stepProgress.currentStep;
            pending.clear();
            if (trackedStep.voiceInstructions() != null) {
                for (VoiceInstructions instructions : trackedStep.voiceInstructions()) {
                    if (instructions.distanceAlongGeometry() != null) {
                        pending.add(instructions);
                    }
                }
                Collections.sort(pending, new VoiceDistanceComparator());
            }
        }
        VoiceInstructions reached = null;
        while (!pending.isEmpty() && pending.get(0).distanceAlongGeometry() >= stepProgress.distanceRemaining) {
            reached = pending.remove(0);
        }
        if (reached == null) {
            return false;
        }
        voiceInstructions = reached;
        return true;
    }

    /**
     * An instruction giving the announcement of the last voice instruction reached.
     */
    @Override
    public Instruction getInstruction() {
        return new Instruction() {
            @Override
            public String formatInstruction(NavProgress navProgress) {
                return getAnnouncement();
            }
        };
    }

    /**
     * The voice instruction reached last, or null before the first one.
     */
    public VoiceInstructions getVoiceInstructions() {
        return voiceInstructions;
    }

    public String getAnnouncement() {
        return voiceInstructions == null ? "" : voiceInstructions.announcement();
    }

    public static final class Builder extends Milestone.Builder {
        @Override
        public VoiceInstructionMilestone build() {
            return new VoiceInstructionMilestone(this);
        }
    }
}
