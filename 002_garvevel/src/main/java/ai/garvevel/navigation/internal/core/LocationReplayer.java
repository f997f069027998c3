/*
 * Replays a recorded list of Locations to ReplayLocationListeners, keeping the original gaps
 * between fixes by scheduling on a Handler. The constructor takes the first location as current
 * and queues the rest. Each run reports current, takes the next location and reposts itself after
 * the timestamp difference.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.navigation.core.location.replay.ReplayLocationListener;

import android.location.Location;
import android.os.Handler;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public final class LocationReplayer implements Runnable {
   public final CopyOnWriteArrayList pending;
   public final CopyOnWriteArraySet listeners;
   public Location current;
   public final Handler handler;

   public LocationReplayer(ArrayList locations) {
      if (locations == null || locations.isEmpty()) {
         this.pending = new CopyOnWriteArrayList();
         this.listeners = new CopyOnWriteArraySet();
         // Handler() binds to the Looper of the constructing thread, so construction must happen
         // on a thread that has one.
         this.handler = new Handler();
         return;
      }

      this.pending = new CopyOnWriteArrayList(locations);
      this.current = (Location)this.pending.remove(0);
      this.listeners = new CopyOnWriteArraySet();
      this.handler = new Handler();
   }

   @Override
   public void run() {
      Location location;
      // With null or empty input, current stays null and run does nothing.
      if ((location = this.current) == null) {
         return;
      }

      for (ReplayLocationListener replayListener : (CopyOnWriteArraySet<ReplayLocationListener>)this.listeners) {
         replayListener.onLocationReplay(location);
      }

      // The chain ends after the last location is reported, but current keeps that location.
      if (this.pending.isEmpty()) {
         this.handler.removeCallbacks(this);
         return;
      }

      long time = this.current.getTime();
      Location next;
      this.current = next = (Location)this.pending.remove(0);
      // Wait for the gap between the recorded timestamps before replaying the next location.
      long delta = next.getTime() - time;
      this.handler.postDelayed(this, delta);
   }
}
