/*
 * Keeps a constructor and lifecycle methods whose bodies are empty. Only speed stepping does
 * anything: a time scale starts at 1.0, forward raises it by 0.5 with no upper bound, and down
 * lowers it by 0.5 only while it is above 0.5.
 */
package ai.garvevel.navigation.debug.engine;

import ai.garvevel.navigation.debug.inter.IDebugReplaySpeed;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Retained only as an API-compatible no-op.
 */
@Deprecated
public class DebugGNSSLocationDispatcher implements Runnable, IDebugReplaySpeed {

    public DebugGNSSLocationDispatcher(String file, AppCompatActivity activity) {
        // no-op
    }

    @Override
    public void run() {
        // no-op
    }

    public void beginReplayWith() {
        // no-op
    }

    public void onDestroy() {
        // no-op
    }

    private double timeScale = 1.0;

    @Override
    public double forward() {
        timeScale = timeScale + 0.5;
        return timeScale;
    }

    @Override
    public double down() {
        // Example: 1.0 drops to 0.5. Later calls leave it at 0.5.
        if (timeScale > 0.5) {
            timeScale = timeScale - 0.5;
        }
        return timeScale;
    }
}
