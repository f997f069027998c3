package ai.garvevel.navigation.ui.listeners;

import ai.garvevel.navigation.ui.voice.SpeechAnnouncement;

/**
 * Lets the host change what is spoken. The returned text is spoken instead of the announcement.
 */
public interface SpeechAnnouncementListener {

    String willVoice(SpeechAnnouncement announcement);
}
