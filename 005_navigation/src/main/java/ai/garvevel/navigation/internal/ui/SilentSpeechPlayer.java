/*
 * A speech player that makes no sound. Playback, mute, off-route, stop and destroy calls do
 * nothing, and it always reports not speaking and always reports muted, whatever setMuted was
 * given.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.voice.SpeechAnnouncement;
import ai.garvevel.navigation.ui.voice.SpeechPlayer;

public final class SilentSpeechPlayer implements SpeechPlayer {

    @Override
    public void play(SpeechAnnouncement announcement) {
        // no op
    }

    @Override
    public boolean isSpeaking() {
        return false;
    }

    @Override
    public void setMuted(boolean active) {
        // no op
    }

    @Override
    public boolean isMuted() {
        return true;
    }

    @Override
    public void onOffRoute() {
        // no op
    }

    @Override
    public void stop() {
        // no op
    }

    @Override
    public void onDestroy() {
        // no op
    }
}
