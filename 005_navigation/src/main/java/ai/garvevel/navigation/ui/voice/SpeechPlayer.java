package ai.garvevel.navigation.ui.voice;

/**
 * Speaks voice instructions of the navigation view.
 */
public interface SpeechPlayer {

    void play(SpeechAnnouncement announcement);

    boolean isSpeaking();

    void setMuted(boolean isMuted);

    boolean isMuted();

    /**
     * Called when the user goes off route; a player may drop what it was about to say.
     */
    void onOffRoute();

    void stop();

    void onDestroy();
}
