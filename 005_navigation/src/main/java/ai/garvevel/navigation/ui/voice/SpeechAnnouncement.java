package ai.garvevel.navigation.ui.voice;

import ai.garvevel.navigation.core.milestone.VoiceInstructionMilestone;

import androidx.annotation.Nullable;

/**
 * One voice instruction to speak: its text, and the milestone it came from when there is one.
 * Built with {@link #builder()} or {@link SpeechAnnouncementBuilder}; without an explicit text the
 * milestone's announcement is spoken.
 */
public final class SpeechAnnouncement {

    private final String announcement;
    @Nullable
    private final VoiceInstructionMilestone voiceInstructionMilestone;

    SpeechAnnouncement(String announcement, @Nullable VoiceInstructionMilestone voiceInstructionMilestone) {
        this.announcement = announcement;
        this.voiceInstructionMilestone = voiceInstructionMilestone;
    }

    public static SpeechAnnouncementBuilder builder() {
        return new SpeechAnnouncementBuilder();
    }

    /**
     * The text to speak; may be null or empty, which players skip.
     */
    @Nullable
    public String announcement() {
        return announcement;
    }

    @Nullable
    public VoiceInstructionMilestone voiceInstructionMilestone() {
        return voiceInstructionMilestone;
    }

    @Override
    public String toString() {
        return "SpeechAnnouncement{announcement=" + announcement + "}";
    }
}
