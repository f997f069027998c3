package ai.garvevel.navigation.core.navigation.trip;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.core.navigator.NavProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state of one navigation trip (the routes, whether it has started, the leg being driven).
 * Observers hear of each change: the first progress, a new leg, a new set of routes.
 * Callers: 005 NavigationViewModel (startTripSession, onDestroy), NavigationListenerG (reroute),
 * NavigationListenerH (each progress).
 */
public final class NBTripSession {

    /** Told when the trip state changed; the observer reads what it needs itself. */
    public interface TripStateObserver {
        void onTripStateChanged();
    }

    private final List<TripStateObserver> observers = new CopyOnWriteArrayList<>();
    private List<DirectionsRoute> routes;
    private boolean started;
    private int legIndex = -1;

    public NBTripSession(List<DirectionsRoute> routes) {
        this.routes = routes == null ? new ArrayList<>() : new ArrayList<>(routes);
    }

    public void addTripStateObserver(TripStateObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void clearTripStateObservers() {
        observers.clear();
    }

    public List<DirectionsRoute> getRoutes() {
        return routes;
    }

    public void onRouteChanged(List<DirectionsRoute> newRoutes) {
        routes = newRoutes == null ? new ArrayList<>() : new ArrayList<>(newRoutes);
        legIndex = -1;
        notifyObservers();
    }

    public void onRouteProgressUpdate(NavProgress progress) {
        if (progress == null) {
            return;
        }
        boolean changed = !started || progress.currentLegIndex != legIndex;
        started = true;
        legIndex = progress.currentLegIndex;
        if (changed) {
            notifyObservers();
        }
    }

    private void notifyObservers() {
        for (TripStateObserver observer : observers) {
            observer.onTripStateChanged();
        }
    }
}
