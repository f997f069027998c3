/*
 * Bound Android service that runs navigation while promoted to the foreground with a location
 * notification. A client binds, gets the binder and calls startNavigation, which checks location
 * permission, then builds the notification holder, navigation components, handler thread and
 * location tracker from the given GarvevelNav, and finally calls startForeground.
 * releaseResources tears these down: location updates, pending handler work, the sensor monitor,
 * the location source, notification state, and last the handler thread. onDestroy releases these and
 * removes the foreground notification. While the session runs, the bound client can swap the location engine
 * or its request, push a fix of its own, and end the session.
 */
package ai.garvevel.navigation.core.navigation;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.maps.location.engine.LocationEngine;
import ai.garvevel.maps.location.engine.LocationEngineRequest;
import ai.garvevel.navigation.core.navigation.notification.NavigationNotification;
import ai.garvevel.navigation.internal.core.NavComponents;
import ai.garvevel.navigation.internal.core.NavigationHandlerThread;
import ai.garvevel.navigation.internal.core.NavigationLocationUpdate;
import ai.garvevel.navigation.internal.core.NotificationHolder;
import ai.garvevel.navigation.internal.core.LocationTracker;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.content.PermissionChecker;

import timber.log.Timber;

/**
 * This service is for building the notification as well as making sure there are updates depending
 * on the location changes.
 */
public class NavigationService extends Service {

    /**
     * Built with this service so that clients holding the binder can reach it.
     */
    public final NavigationBinder binder = new NavigationBinder(this);
    /**
     * Stays null until startNavigation passes its first permission check, which is why
     * releaseResources null-checks these fields.
     */
    public NavigationHandlerThread handlerThread;
    public LocationTracker locationController;
    public NotificationHolder notificationProvider;

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after killing it, and no work is
        // started here.
        return Service.START_STICKY;
    }

    @Override
    public final void onDestroy() {
        releaseResources();
        // Passing true also removes the foreground notification.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * When navigation is started, a location engine is also started to pull back location
     * updates, and the service is promoted to the foreground with a notification.
     * <p>
     * If the user hasn't granted location permission, the service stops itself.
     *
     * @param usedNav GarvevelNav instance needed for the notification and navigation foreground service
     */
    public final void startNavigation(GarvevelNav usedNav) {
        // Either fine or coarse permission is enough, and the service stops only when both are
        // denied.
        if (!(PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED)
                && !(PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED)
        ) {
            Timber.e("Cannot start navigation foreground service without location permission");
            stopSelf();
            return;
        }

        notificationProvider = new NotificationHolder(getApplication(), usedNav);

        NavComponents navComponents = new NavComponents(usedNav.getEventDispatcher(),
                notificationProvider
        );
        // The no-argument Handler is bound to the Looper of the thread calling startNavigation.
        handlerThread = new NavigationHandlerThread(new Handler(), navComponents, usedNav);
        locationController = new LocationTracker(
                this, handlerThread, usedNav.getEventDispatcher(),
                usedNav.getLocationEngine(),
                usedNav.retrieveLocationEngineRequest(),
                usedNav.getFusionLocationEngine()
        );

        // If permission is revoked after the objects above were built, they are released before
        // the service stops.
        if (!(PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED)
                && !(PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED)
        ) {
            Timber.e("Cannot promote navigation service to foreground without location permission");
            releaseResources();
            stopSelf();
            return;
        }
        NavigationNotification navNotification = notificationProvider.navigationNotification;
        Notification notification = navNotification.getNotification();
        int notificationId = 5678;

        // OR-ing keeps any flags the notification already had.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;

        try {
            // From Android Q on, the foreground service is declared with the location type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(notificationId, notification);
            }
        } catch (SecurityException e) {
            Timber.e(e, "Failed to start navigation foreground service");
            releaseResources();
            stopSelf();
        }

    }

    /**
     * Can run after a partial start, because every object is null-checked first.
     */
    public final void releaseResources() {
        if (locationController != null) {
            locationController.engine.removeLocationUpdates(locationController.callback);
            if (locationController.deadReckoning != null) {
                // A null token drops every pending callback and message on both handlers.
                locationController.deadReckoning.handler.removeCallbacksAndMessages(null);
                locationController.deadReckoning.sensorHub.handler.removeCallbacksAndMessages(null);
                locationController.deadReckoning.sensorHub.gpsMonitor.stop();

                if (locationController.deadReckoning.locationSource != null) {
                    locationController.deadReckoning.locationSource.release();
                }
            }
            locationController = null;
        }
        if (notificationProvider != null) {
            getApplication();
            // Dropping the notification and clearing active marks the holder as no longer in use.
            notificationProvider.navigationNotification = null;
            notificationProvider.active = false;
        }
        if (handlerThread != null) {
            // The thread is quit last, after its handlers have been emptied.
            handlerThread.quit();
        }
    }

    /**
     * The location thread reads the route from the GarvevelNav with every fix and starts new
     * progress when the route changes; the last real fix is sent again so progress on the new
     * route comes without waiting for the next fix.
     */
    public final void updateRoute(DirectionsRoute route) {
        if (handlerThread == null || locationController == null) {
            return;
        }
        Location lastLocation = locationController.deadReckoning.sensorHub.lastLocation;
        if (lastLocation != null) {
            handlerThread.handler.obtainMessage(500,
                    new NavigationLocationUpdate(lastLocation, handlerThread.navigation)).sendToTarget();
        }
    }

    /**
     * Moves the location updates of the running session to another engine.
     */
    public final void updateLocationEngine(LocationEngine locationEngine) {
        if (locationController == null) {
            return;
        }
        locationController.engine.removeLocationUpdates(locationController.callback);
        locationController.engine = locationEngine;
        locationEngine.requestLocationUpdates(locationController.engineRequest, locationController.callback, null);
    }

    /**
     * Requests the running session's location updates again with another request.
     */
    public final void updateLocationEngineRequest(LocationEngineRequest locationEngineRequest) {
        if (locationController == null) {
            return;
        }
        locationController.engine.removeLocationUpdates(locationController.callback);
        locationController.engineRequest = locationEngineRequest;
        locationController.engine.requestLocationUpdates(locationEngineRequest, locationController.callback, null);
    }

    /**
     * Processes a fix supplied by the client as if the location engine had delivered it.
     */
    public final void updateLocation(Location location) {
        if (locationController != null) {
            locationController.handleLocation(location);
        }
    }

    /**
     * Ends the session: the notification is told, then every resource is released.
     */
    public final void endNavigation() {
        if (notificationProvider != null && notificationProvider.navigationNotification != null) {
            notificationProvider.navigationNotification.onNavigationStopped(this);
        }
        releaseResources();
    }
}
