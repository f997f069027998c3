/*
 * A mutable builder with chainable setters; build() picks the text to speak and wraps it with the
 * milestone.
 */
package ai.garvevel.navigation.ui.voice;

import ai.garvevel.navigation.core.milestone.VoiceInstructionMilestone;

/**
 * Builds a {@link SpeechAnnouncement}. An explicit announcement wins over the milestone's text.
 */
public final class SpeechAnnouncementBuilder {

    /**
     * Both fields are public, so callers can also set them directly without the setters.
     */
    public String announcement;
    public VoiceInstructionMilestone voiceInstructionMilestone;

    public SpeechAnnouncementBuilder announcement(String announcement) {
        this.announcement = announcement;
        return this;
    }

    public SpeechAnnouncementBuilder voiceInstructionMilestone(VoiceInstructionMilestone milestone) {
        this.voiceInstructionMilestone = milestone;
        return this;
    }

    public SpeechAnnouncement build() {
        String text = announcement;
        // Only a null text falls back to the milestone; an explicitly set empty text is kept as it
        // is.
        if (text == null && voiceInstructionMilestone != null) {
            text = voiceInstructionMilestone.getAnnouncement();
        }
        // The milestone is passed on even when an explicit text was set.
        return new SpeechAnnouncement(text, voiceInstructionMilestone);
    }
}
