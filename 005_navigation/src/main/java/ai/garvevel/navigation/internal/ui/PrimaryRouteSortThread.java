/*
 * Runs on its own thread to mark one route's features as primary and the other routes' features as
 * not primary. It then moves that route to the front and posts the result to the handler's thread
 * through a RouteFeaturesRefresher. It works on a copy of the list, so the caller's list keeps its
 * order, but the Feature objects are shared and changed in place. Cancellation is checked between
 * features, and the listener is held weakly, so a collected listener means nothing is posted.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.geojson.Feature;
import ai.garvevel.kits.geojson.FeatureCollection;

import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Marks the selected route's FeatureCollection as primary and moves it to the front of the list.
 */
public final class PrimaryRouteSortThread extends Thread {
    public final WeakReference<NavigationStateHolder> listenerRef;
    public final int routeIndex;
    public final ArrayList<FeatureCollection> featureCollections;
    public final Handler handler;
    /**
     * Setting this from another thread stops run at its next check; features already marked keep
     * their new property.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    public PrimaryRouteSortThread(int trackingIndex, ArrayList<FeatureCollection> featureCollections,
                           NavigationStateHolder callback, Handler handler) {
        this.routeIndex = trackingIndex;
        this.featureCollections = featureCollections;
        this.listenerRef = new WeakReference<>(callback);
        this.handler = handler;
    }

    @Override
    public void run() {
        ArrayList<FeatureCollection> featureCollections = new ArrayList<>(this.featureCollections);
        // An empty list, or a cancel before the run starts, returns without posting.
        if (featureCollections.isEmpty() || cancelled.get()) {
            return;
        }
        // routeIndex must be within the list. Removing the route also keeps it out of the loop
        // over the other routes below.
        FeatureCollection fc2 = featureCollections.remove(routeIndex);
        List<Feature> features = fc2.features();
        // If the selected route has no features, the run ends without marking or posting anything.
        if (features != null && !features.isEmpty()) {
            for (Feature feature : features) {
                if (cancelled.get()) {
                    return;
                }
                feature.addBooleanProperty("primary-route", Boolean.TRUE);
            }
            for (FeatureCollection collection : featureCollections) {
                if (cancelled.get()) {
                    return;
                }
                features = collection.features();
                if (features == null || features.isEmpty()) {
                    continue;
                }

                for (Feature feature : features) {
                    if (cancelled.get()) {
                        return;
                    }
                    feature.addBooleanProperty("primary-route", Boolean.FALSE);
                }
            }
            if (cancelled.get()) {
                return;
            }
            // For example, routeIndex 2 of [A, B, C] leaves [A, B] after the removal and [C, A, B]
            // here.
            featureCollections.add(0, fc2);
            final NavigationStateHolder listener = listenerRef.get();
            if (listener == null || cancelled.get()) {
                return;
            }
            // The refresher gets this thread together with the listener and the reordered copy.
            handler.post(new RouteFeaturesRefresher(this, listener, featureCollections));
        }
    }

}
