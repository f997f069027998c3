/*
 * Builds the list of speech players: a text-to-speech player linked to audio focus through a chain
 * of wrappers, or a silent player if that construction throws. After construction the list always
 * holds exactly one entry. speechPlayer is null in the fallback case.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.voice.SpeechPlayer;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import java.util.ArrayList;

import timber.log.Timber;

public final class SpeechPlayerManager {

    public final TtsSpeechPlayer speechPlayer;

    public final ArrayList<SpeechPlayer> speechPlayers;

    public SpeechPlayerManager(Application application, String key) {
        speechPlayers = new ArrayList<>(2);

        // The audio manager is wrapped in a helper, then a holder, then a callback object, and
        // only that outermost object reaches the text-to-speech player.
        AudioManager audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        AudioFocusHelper audioFocusHelperwrapper = new AudioFocusHelper(audioManager);
        final AudioFocusHolder audioFocusHolderWrapper = new AudioFocusHolder(audioFocusHelperwrapper);
        SpeechCallbacks internalSpeechCallback = new SpeechCallbacks(audioFocusHolderWrapper);

        // AndroidSpeechPlayer
        TtsSpeechPlayer player;
        try {
            player = new TtsSpeechPlayer(application, key, internalSpeechCallback);
            speechPlayers.add(player);
        } catch (Throwable throwable) {
            Timber.e(throwable, "Failed to initialize AndroidSpeechPlayer.");
            player = null;
        }
        speechPlayer = player;

        // Fallback to silent alternative
        if (speechPlayers.isEmpty()) {
            Timber.w("No speech player available, fallback to no-op speech player.");
            speechPlayers.add(new SilentSpeechPlayer());
        }
    }
}
