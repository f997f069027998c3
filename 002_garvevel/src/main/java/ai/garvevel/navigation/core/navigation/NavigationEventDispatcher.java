/*
 * Fans navigation events out to registered listeners: each notify method walks one listener list
 * and calls every listener in order with the same arguments. All lists are CopyOnWriteArrayList,
 * so each loop runs over a snapshot taken when iteration starts. Listeners added or removed during
 * a dispatch take effect on the next one, and no ConcurrentModificationException is thrown. The
 * lists are public, so callers may add to them directly; only the progress calibration list has
 * add and remove methods here.
 */
package ai.garvevel.navigation.core.navigation;

import ai.garvevel.navigation.core.location.OffRouteLocationListener;
import ai.garvevel.navigation.core.location.RawLocationListener;
import ai.garvevel.navigation.core.navigator.ProgressCalibrationListener;
import ai.garvevel.navigation.core.offroute.OffRouteListener;
import ai.garvevel.navigation.core.utils.RouteUtils;

import android.location.Location;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

public final class NavigationEventDispatcher {

  /**
   * The lists without a type argument are raw and accept any object. The typed ones below limit
   * elements to their listener type at compile time.
   */
  public final CopyOnWriteArrayList milestoneListeners = new CopyOnWriteArrayList();
  public final CopyOnWriteArrayList navigationListeners = new CopyOnWriteArrayList();

  public final CopyOnWriteArrayList cameraListeners = new CopyOnWriteArrayList();

  public final CopyOnWriteArrayList<OffRouteListener> offRouteListeners = new CopyOnWriteArrayList();
  public final CopyOnWriteArrayList rerouteListeners = new CopyOnWriteArrayList();
  public final CopyOnWriteArrayList<RawLocationListener> rawLocationListeners = new CopyOnWriteArrayList();
  public final CopyOnWriteArrayList progressListeners = new CopyOnWriteArrayList();
  public final CopyOnWriteArrayList<OffRouteLocationListener> offRouteLocationListeners = new CopyOnWriteArrayList();

  public final CopyOnWriteArrayList<ProgressCalibrationListener> progressCalibrationListeners = new CopyOnWriteArrayList();

  public final RouteUtils routeUtils = new RouteUtils();

  public NavigationEventDispatcher() {
  }

  /**
   * Iterates the off-route listeners without notifying them.
   */
  public final void onUserOffRouteByRemoveLeg(int retrievedView) {
    Iterator var1 = ((Iterable) this.offRouteListeners).iterator();

    while (var1.hasNext()) {
      OffRouteListener listener = (OffRouteListener) var1.next();
    }

  }

  public final void onLocationUpdate(Location nbOffRoutePoint) {
    Iterator var1 = ((Iterable) this.rawLocationListeners).iterator();

    while (var1.hasNext()) {
      RawLocationListener listener = (RawLocationListener) var1.next();
      listener.onLocationUpdate(nbOffRoutePoint);
    }

  }

  public final void onOffRouteLocationUpdate(Location nbOffRoutePoint) {
    Iterator var2 = ((Iterable) this.offRouteLocationListeners).iterator();

    while (var2.hasNext()) {
      OffRouteLocationListener listener = (OffRouteLocationListener) var2.next();
      listener.onOffRouteLocationUpdate(nbOffRoutePoint);
    }

  }

  /**
   * Asks the off-route listeners in order and returns false at the first one that refuses, without
   * asking the rest. With no listeners, or all agreeing, it returns true. For listeners A (true),
   * B (false) and C, the result is false and C is never called.
   */
  public final boolean allowRerouteFrom(Location nbOffRoutePoint) {
    Iterator var2 = ((Iterable) this.offRouteListeners).iterator();

    boolean allow;
    do {
      if (!var2.hasNext()) {
        return true;
      }

      OffRouteListener listener = (OffRouteListener) var2.next();
      allow = listener.allowRerouteFrom(nbOffRoutePoint);
    } while (allow);

    return false;
  }


  public final void addProgressCalibrationListener(ProgressCalibrationListener listener) {
    // Rejects a listener already present, checked by equals, and logs a warning, so this method
    // never lets one listener be called twice per update.
    if (progressCalibrationListeners.contains(listener)) {
      Timber.w("The specified ProgressCalibrationListener has already been added to the stack.", new Object[0]);
      return;
    }
    progressCalibrationListeners.add(listener);
  }

  public final void removeProgressCalibrationListener(ProgressCalibrationListener listener) {
    // A null argument removes every progress calibration listener, not just one.
    if (listener == null) {
      this.progressCalibrationListeners.clear();
    } else {
      this.progressCalibrationListeners.remove(listener);
    }

  }

  /**
   * Forwards both indices unchanged and in the same order to each listener, in the order the
   * listeners were added.
   */
  public final void onProgressCalibrationUpdate(int actualIndex, int expectedIndex) {
    Iterator var3 = this.progressCalibrationListeners.iterator();

    while (var3.hasNext()) {
      ProgressCalibrationListener listener = (ProgressCalibrationListener) var3.next();
      listener.onProgressCalibration(actualIndex, expectedIndex);
    }

  }
}
