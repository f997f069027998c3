/*
 * Holds one AudioFocusHolder reference, set once at construction.
 */
package ai.garvevel.navigation.internal.ui;

public final class SpeechCallbacks {
    public final AudioFocusHolder callbacks;

    public SpeechCallbacks(AudioFocusHolder callbacks) {
        this.callbacks = callbacks;
    }
}
