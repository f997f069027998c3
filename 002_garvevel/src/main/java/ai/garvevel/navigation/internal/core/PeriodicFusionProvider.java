/*
 * A location source driven by its own Handler. start lazily creates the Handler on the calling
 * thread's Looper and posts itself twice, immediately and after 1000 ms. stop cancels both posts
 * and drops the Handler, so the next start creates a fresh one. Calling stop before start does
 * nothing.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.navigation.core.location.fusion.SensorFusionEngine;

import android.os.Handler;

import java.util.ArrayList;

public final class PeriodicFusionProvider extends LocationSource implements Runnable {

  public final SensorFusionEngine fusionEngine;
  public Handler handler;

  public PeriodicFusionProvider(LocationTracker listener, SensorFusionEngine fusionEngine) {
    this.fusionEngine = fusionEngine;
  }

  @Override
  public void start() {
    if (handler == null) {
      handler = new Handler();
    }
    handler.postDelayed(this, 0);
    handler.postDelayed(this, 1000);
  }

  @Override
  public void stop() {
    if (handler == null) {
      return;
    }
    handler.removeCallbacks(this);
    handler = null;
  }

  @Override
  public void addLocations(ArrayList list) {
  }

  @Override
  public void run() {
  }
}
