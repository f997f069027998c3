/*
 * Captures the helper's focusHandler once at construction and keeps that same callback for its
 * lifetime.
 */
package ai.garvevel.navigation.internal.ui;

import androidx.annotation.NonNull;

public final class AudioFocusHolder {
  @NonNull
  public final AudioFocusCallback controller;

  public AudioFocusHolder(@NonNull AudioFocusHelper audioFocusHelper) {
    controller = audioFocusHelper.focusHandler;
  }
}
