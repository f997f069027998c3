/*
 * Pairs a bearing with its tolerance range as two public ints, printed comma-joined.
 */
package ai.garvevel.kits.directions.models;

import java.io.Serializable;

public class RoutingBearing implements Serializable {
  public int bearing;
  public int range;

  public RoutingBearing(int bearing, int range) {
    this.bearing = bearing;
    this.range = range;
  }


  @Override
  public final String toString() {
    // Bearing 90 with range 45 prints "90,45".
    return bearing + "," + range;
  }
}
