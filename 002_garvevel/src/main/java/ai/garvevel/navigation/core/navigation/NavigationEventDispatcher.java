/*
 * Fans navigation events out to registered listeners: each notify method walks one listener list
 * and calls every listener in order with the same arguments. All lists are CopyOnWriteArrayList,
 * so each loop runs over a snapshot taken when iteration starts. Listeners added or removed during
 * a dispatch take effect on the next one, and no ConcurrentModificationException is thrown. The
 * lists are public and read by the location handler; the list names do not follow the listener
 * types: progress listeners live in cameraListeners, milestone listeners in navigationListeners,
 * alternative route listeners in progressListeners, navigation event listeners in
 * milestoneListeners and faster route listeners in rerouteListeners. Each add method ignores a
 * listener already present, and each remove method with null clears its list.
 */
package ai.garvevel.navigation.core.navigation;

import ai.garvevel.navigation.core.fasterroute.FasterRouteListener;
import ai.garvevel.navigation.core.location.OffRouteLocationListener;
import ai.garvevel.navigation.core.location.RawLocationListener;
import ai.garvevel.navigation.core.location.alternative.AlternativeRouteListener;
import ai.garvevel.navigation.core.milestone.MilestoneEventListener;
import ai.garvevel.navigation.core.navigator.ProgressCalibrationListener;
import ai.garvevel.navigation.core.navigator.ProgressChangeListener;
import ai.garvevel.navigation.core.offroute.OffRouteListener;
import ai.garvevel.navigation.core.utils.RouteUtils;

import android.location.Location;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

public final class NavigationEventDispatcher {

  public final CopyOnWriteArrayList<NavigationEventListener> milestoneListeners = new CopyOnWriteArrayList();
  public final CopyOnWriteArrayList<MilestoneEventListener> navigationListeners = new CopyOnWriteArrayList();

  public final CopyOnWriteArrayList<ProgressChangeListener> cameraListeners = new CopyOnWriteArrayList();

  public final CopyOnWriteArrayList<OffRouteListener> offRouteListeners = new CopyOnWriteArrayList();
  public final CopyOnWriteArrayList<FasterRouteListener> rerouteListeners = new CopyOnWriteArrayList();
  public final CopyOnWriteArrayList<RawLocationListener> rawLocationListeners = new CopyOnWriteArrayList();
  public final CopyOnWriteArrayList<AlternativeRouteListener> progressListeners = new CopyOnWriteArrayList();
  public final CopyOnWriteArrayList<OffRouteLocationListener> offRouteLocationListeners = new CopyOnWriteArrayList();

  public final CopyOnWriteArrayList<ProgressCalibrationListener> progressCalibrationListeners = new CopyOnWriteArrayList();

  public final RouteUtils routeUtils = new RouteUtils();

  public NavigationEventDispatcher() {
  }

  public final void onUserOffRouteByRemoveLeg(int legIndex) {
    Iterator<OffRouteListener> iterator = this.offRouteListeners.iterator();

    while (iterator.hasNext()) {
      OffRouteListener listener = iterator.next();
      listener.userOffRouteByRemoveLeg(legIndex);
    }

  }

  public final void onLocationUpdate(Location location) {
    Iterator<RawLocationListener> iterator = this.rawLocationListeners.iterator();

    while (iterator.hasNext()) {
      RawLocationListener listener = iterator.next();
      listener.onLocationUpdate(location);
    }

  }

  public final void onOffRouteLocationUpdate(Location nbOffRoutePoint) {
    Iterator<OffRouteLocationListener> iterator = this.offRouteLocationListeners.iterator();

    while (iterator.hasNext()) {
      OffRouteLocationListener listener = iterator.next();
      listener.onOffRouteLocationUpdate(nbOffRoutePoint);
    }

  }

  /**
   * Asks the off-route listeners in order and returns false at the first one that refuses, without
   * asking the rest. With no listeners, or all agreeing, it returns true. For listeners A (true),
   * B (false) and C, the result is false and C is never called.
   */
  public final boolean allowRerouteFrom(Location nbOffRoutePoint) {
    Iterator<OffRouteListener> iterator = this.offRouteListeners.iterator();

    boolean allow;
    do {
      if (!iterator.hasNext()) {
        return true;
      }

      OffRouteListener listener = iterator.next();
      allow = listener.allowRerouteFrom(nbOffRoutePoint);
    } while (allow);

    return false;
  }


  public final void addMilestoneEventListener(MilestoneEventListener listener) {
    addListener(navigationListeners, listener, "MilestoneEventListener");
  }

  public final void removeMilestoneEventListener(MilestoneEventListener listener) {
    removeListener(navigationListeners, listener);
  }

  public final void addProgressChangeListener(ProgressChangeListener listener) {
    addListener(cameraListeners, listener, "ProgressChangeListener");
  }

  public final void removeProgressChangeListener(ProgressChangeListener listener) {
    removeListener(cameraListeners, listener);
  }

  public final void addOffRouteListener(OffRouteListener listener) {
    addListener(offRouteListeners, listener, "OffRouteListener");
  }

  public final void removeOffRouteListener(OffRouteListener listener) {
    removeListener(offRouteListeners, listener);
  }

  public final void addAlternativeRouteListener(AlternativeRouteListener listener) {
    addListener(progressListeners, listener, "AlternativeRouteListener");
  }

  public final void removeAlternativeRouteListener(AlternativeRouteListener listener) {
    removeListener(progressListeners, listener);
  }

  public final void addNavigationEventListener(NavigationEventListener listener) {
    addListener(milestoneListeners, listener, "NavigationEventListener");
  }

  public final void removeNavigationEventListener(NavigationEventListener listener) {
    removeListener(milestoneListeners, listener);
  }

  public final void addFasterRouteListener(FasterRouteListener listener) {
    addListener(rerouteListeners, listener, "FasterRouteListener");
  }

  public final void removeFasterRouteListener(FasterRouteListener listener) {
    removeListener(rerouteListeners, listener);
  }

  public final void addRawLocationListener(RawLocationListener listener) {
    addListener(rawLocationListeners, listener, "RawLocationListener");
  }

  public final void removeRawLocationListener(RawLocationListener listener) {
    removeListener(rawLocationListeners, listener);
  }

  public final void addOffRouteLocationListener(OffRouteLocationListener listener) {
    addListener(offRouteLocationListeners, listener, "OffRouteLocationListener");
  }

  public final void removeOffRouteLocationListener(OffRouteLocationListener listener) {
    removeListener(offRouteLocationListeners, listener);
  }

  /**
   * Tells the navigation event listeners that the session started (true) or stopped (false).
   */
  public final void onNavigationEvent(boolean isRunning) {
    for (NavigationEventListener listener : milestoneListeners) {
      listener.onRunning(isRunning);
    }
  }

  private static <T> void addListener(CopyOnWriteArrayList<T> listeners, T listener, String type) {
    if (listeners.contains(listener)) {
      Timber.w("The specified %s has already been added to the stack.", type);
      return;
    }
    listeners.add(listener);
  }

  private static <T> void removeListener(CopyOnWriteArrayList<T> listeners, T listener) {
    if (listener == null) {
      listeners.clear();
    } else {
      listeners.remove(listener);
    }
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
    Iterator<ProgressCalibrationListener> iterator = this.progressCalibrationListeners.iterator();

    while (iterator.hasNext()) {
      ProgressCalibrationListener listener = iterator.next();
      listener.onProgressCalibration(actualIndex, expectedIndex);
    }

  }
}
