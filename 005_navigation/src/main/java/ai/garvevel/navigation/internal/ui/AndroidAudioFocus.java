package ai.garvevel.navigation.internal.ui;

import android.media.AudioManager;

public final class AndroidAudioFocus implements AudioFocusCallback {

  public final AudioManager audioManager;

  /**
   * Creates an audio focus handler backed by the given AudioManager
   *
   * @param audioManager An Android AudioManager
   */
  public AndroidAudioFocus(AudioManager audioManager) {
    this.audioManager = audioManager;
  }

  @Override
  public void requestFocus() {
    // Transient focus with ducking lets other audio keep playing at a lower volume. No listener is
    // registered, so focus changes go unreported.
    audioManager.requestAudioFocus(
            null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
  }

  @Override
  public void abandonFocus() {
    // Passes null to match the null listener used in requestFocus.
    audioManager.abandonAudioFocus(null);
  }
}
