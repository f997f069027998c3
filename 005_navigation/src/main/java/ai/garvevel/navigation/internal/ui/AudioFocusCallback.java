/*
 * Pair of calls to take and release audio focus, implemented per platform level.
 */
package ai.garvevel.navigation.internal.ui;

public interface AudioFocusCallback {
    void requestFocus();
    void abandonFocus();
}
