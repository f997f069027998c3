/*
 * Requests and releases audio focus around spoken navigation instructions. The constructor builds
 * one transient focus request that lets other audio duck, labelled as navigation guidance speech;
 * requestFocus and abandonFocus both hand that same object to the AudioManager, so the calls pair
 * up.
 */
package ai.garvevel.navigation.internal.ui;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Audio focus for spoken instructions on API 26+: other audio ducks while an instruction plays.
 */
@RequiresApi(Build.VERSION_CODES.O)
public final class AudioFocusManager implements AudioFocusCallback {
    public final AudioManager audioManager;
    public final AudioFocusRequest focusRequest;

    public AudioFocusManager(AudioManager audioManager) {
        this.audioManager = audioManager;
        // Built once and kept, because abandonAudioFocusRequest releases focus for the request
        // object it is given, which must be the one passed to requestAudioFocus.
        this.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .build();
    }

    @Override
    public void requestFocus() {
        audioManager.requestAudioFocus(focusRequest);
    }

    @Override
    public void abandonFocus() {
        audioManager.abandonAudioFocusRequest(focusRequest);
    }
}
