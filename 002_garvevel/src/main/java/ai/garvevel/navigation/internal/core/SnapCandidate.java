/*
 * Holds the mutable search state for snapping onto the points of one route.
 */
package ai.garvevel.navigation.internal.core;

import kotlin.collections.CollectionsKt;

public final class SnapCandidate {
   public final PolylineIndex route;
   public int index;
   public double distance;
   public LatLng2 segment;
   public double bestDistance;

   public SnapCandidate(PolylineIndex route) {
      this.route = route;
      // Starts at Double.MAX_VALUE so that the first measured distance always replaces it.
      this.bestDistance = Double.MAX_VALUE;
      this.segment = CollectionsKt.first(route.getPoints());
   }
}
