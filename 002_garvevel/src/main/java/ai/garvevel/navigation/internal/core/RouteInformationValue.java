/*
 * Immutable holder that exposes a route, a location and a progress snapshot through the
 * RouteInformation accessors, with value-based equality and hashing over those three fields.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.core.navigation.camera.RouteInformation;
import ai.garvevel.navigation.core.navigator.NavProgress;

import android.location.Location;

public final class RouteInformationValue extends RouteInformation {
  public final DirectionsRoute route;
  public final Location location;
  public final NavProgress routeProgress;

  public RouteInformationValue(DirectionsRoute route, Location location, NavProgress routeProgress) {
    this.route = route;
    this.location = location;
    this.routeProgress = routeProgress;
  }

  @Override
  public final DirectionsRoute route() {
    return route;
  }

  @Override
  public final Location location() {
    return location;
  }

  @Override
  public final NavProgress routeProgress() {
    return routeProgress;
  }

  @Override
  public final String toString() {
    return "RouteInformation{"
      + "route=" + route
      + ", location=" + location
      + ", routeProgress=" + routeProgress
      + "}";
  }

  @Override
  public final boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any RouteInformation and reads the other side through its accessors; two nulls in
    // the same field count as equal.
    if (o instanceof RouteInformation) {
      RouteInformation that = (RouteInformation) o;
      return (this.route == null ? that.route() == null : this.route.equals(that.route()))
        && (this.location == null ? that.location() == null : this.location.equals(that.location()))
        && (this.routeProgress == null ? that.routeProgress() == null : this.routeProgress.equals(that.routeProgress()));
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Each field's hash, or 0 for null, is XORed in after a multiply by 1000003, so field order
    // changes the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (route == null) ? 0 : this.route.hashCode();
    h$ *= 1000003;
    h$ ^= (location == null) ? 0 : this.location.hashCode();
    h$ *= 1000003;
    h$ ^= (routeProgress == null) ? 0 : this.routeProgress.hashCode();
    return h$;
  }
}
