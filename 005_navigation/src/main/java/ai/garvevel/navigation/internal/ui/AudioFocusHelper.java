/*
 * Picks an audio focus implementation once at construction, exposed as AudioFocusCallback.
 */
package ai.garvevel.navigation.internal.ui;

import android.media.AudioManager;
import android.os.Build;

public final class AudioFocusHelper {
   public final AudioFocusCallback focusHandler;

    public AudioFocusHelper(AudioManager audioManager) {
        // AudioFocusManager is used on API 26 and above, AndroidAudioFocus below.
        if (Build.VERSION.SDK_INT >= 26) {
            focusHandler = new AudioFocusManager(audioManager);
        } else {
            focusHandler =  new AndroidAudioFocus(audioManager);
        }

    }
}
