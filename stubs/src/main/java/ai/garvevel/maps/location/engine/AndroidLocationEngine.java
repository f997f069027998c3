// Stand-in for the map SDK's platform location engine (outside SDK, not available here): wraps
// Android's LocationManager on the GPS provider. A null request asks for updates every second at
// any displacement; a null looper delivers on the main looper.
package ai.garvevel.maps.location.engine;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("MissingPermission")
final class AndroidLocationEngine implements LocationEngine {
    private static final long DEFAULT_INTERVAL_MS = 1000L;
    private static final String PROVIDER = LocationManager.GPS_PROVIDER;

    private final LocationManager locationManager;
    private final Map<LocationEngineCallback<LocationEngineResult>, LocationListener> listeners =
            new ConcurrentHashMap<>();

    AndroidLocationEngine(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void getLastLocation(LocationEngineCallback<LocationEngineResult> callback) {
        Location location;
        try {
            location = locationManager.getLastKnownLocation(PROVIDER);
        } catch (RuntimeException e) {
            callback.onFailure(e);
            return;
        }
        if (location == null) {
            callback.onFailure(new Exception("Last location unavailable"));
            return;
        }
        callback.onSuccess(LocationEngineResult.create(location));
    }

    @Override
    public void requestLocationUpdates(LocationEngineRequest request,
                                       final LocationEngineCallback<LocationEngineResult> callback,
                                       Looper looper) {
        LocationListener listener = location -> callback.onSuccess(LocationEngineResult.create(location));
        LocationListener previous = listeners.put(callback, listener);
        try {
            if (previous != null) {
                locationManager.removeUpdates(previous);
            }
            locationManager.requestLocationUpdates(PROVIDER, interval(request), displacement(request), listener,
                    looper != null ? looper : Looper.getMainLooper());
        } catch (RuntimeException e) {
            listeners.remove(callback);
            callback.onFailure(e);
        }
    }

    @Override
    public void requestLocationUpdates(LocationEngineRequest request, PendingIntent pendingIntent) {
        locationManager.requestLocationUpdates(PROVIDER, interval(request), displacement(request), pendingIntent);
    }

    @Override
    public void removeLocationUpdates(LocationEngineCallback<LocationEngineResult> callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }

    @Override
    public void removeLocationUpdates(PendingIntent pendingIntent) {
        locationManager.removeUpdates(pendingIntent);
    }

    private static long interval(LocationEngineRequest request) {
        return request == null ? DEFAULT_INTERVAL_MS : request.getInterval();
    }

    private static float displacement(LocationEngineRequest request) {
        return request == null ? 0f : request.getDisplacement();
    }
}
