/*
 * Bridges text-to-speech utterance events to audio focus: focus is requested when an utterance
 * starts and abandoned when it finishes or fails. The focus controller is reached through the
 * SpeechCallbacks given at construction. Any exception from that chain is logged with Timber and
 * swallowed, so the speech engine's callback never sees it.
 */
package ai.garvevel.navigation.internal.ui;

import android.speech.tts.UtteranceProgressListener;

import timber.log.Timber;

public final class SpeechProgressListener extends UtteranceProgressListener {

   public final SpeechCallbacks speechCallback;


    public SpeechProgressListener(SpeechCallbacks speechCallback) {
        this.speechCallback = speechCallback;
    }

    @Override
    public final void onStart(String utteranceId) {
        // A null callback makes every event a no-op.
        if (speechCallback != null) {
            // Throwable is caught, so any failure, including a null link in the chain, ends up in
            // the log.
            try {
                speechCallback.callbacks.controller.requestFocus();
            } catch (Throwable ex) {
                Timber.w(ex, "SpeechListener onStart callback failed.");
            }

        }
    }

    @Override
    public final void onDone(String utteranceId) {
        if (speechCallback != null) {
            try {
                speechCallback.callbacks.controller.abandonFocus();
            } catch (Throwable ex) {
                Timber.w(ex, "SpeechListener onDone callback failed.");
            }

        }
    }
    /**
     * Errors abandon audio focus, as on done.
     */
    @Override
    public final void onError(String utteranceId) {
        if (speechCallback != null) {
            try {
                speechCallback.callbacks.controller.abandonFocus();
            } catch (Throwable ex) {
                Timber.w(ex, "SpeechListener onError callback failed.");
            }

        }
    }
}
