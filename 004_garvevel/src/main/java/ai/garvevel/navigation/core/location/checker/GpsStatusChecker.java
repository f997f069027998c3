/*
 * Probes whether GPS is delivering and reports one boolean through OnGpsLoseListener. startCheck
 * registers a GnssStatus callback on API 24 and above, or a legacy GpsStatus listener below it,
 * and posts a GPS_TIMEOUT fallback. The first of these to happen calls dispatch: a first fix, a
 * satellite status update, the timeout, or a failure to register. dispatch stops the check before
 * it notifies the listener. gpsStatus starts false, so a timeout or a failure reports no GPS.
 */
package ai.garvevel.navigation.core.location.checker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import java.util.Iterator;

public class GpsStatusChecker implements GpsStatus.Listener {

    /**
     * Milliseconds; the same value is the fallback delay and the window in which a satellite
     * update counts as live GPS.
     */
    private static final int GPS_TIMEOUT = 2000;

    private final OnGpsLoseListener onGpsLoseListener;
    private final LocationManager locationManager;
    private final Handler handler;
    private boolean gpsStatus;
    private long mLastLocationMillis = 0;

    public GpsStatusChecker(Context context, OnGpsLoseListener onGpsLoseListener) {
        this.onGpsLoseListener = onGpsLoseListener;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The no-argument Handler binds to the calling thread's Looper, so the checker must be
        // built on a thread that has one.
        handler = new Handler();
    }

    private void dispatch() {
        stopCheck();
        if (onGpsLoseListener != null) {
            onGpsLoseListener.onGpsStatusChange(gpsStatus);
        }
    }

    @SuppressLint("NewApi")
    GnssStatus.Callback callback = new GnssStatus.Callback() {
        @Override
        public void onFirstFix(int ttffMillis) {
            super.onFirstFix(ttffMillis);
            gpsStatus = true;
            dispatch();
        }

        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            super.onSatelliteStatusChanged(status);
            // Compares against the startCheck time: an update 1500 ms after start gives true, one
            // at 2500 ms gives false.
            gpsStatus = (SystemClock.elapsedRealtime() - mLastLocationMillis) < GPS_TIMEOUT;
            dispatch();
        }
    };

    @SuppressLint("MissingPermission")
    private int getGpsSatellitesCount() {
        int count = 0;
        GpsStatus status = locationManager.getGpsStatus(null);
        if (status == null) return count;
        int maxSatellites = status.getMaxSatellites();
        Iterator<GpsSatellite> it = status.getSatellites().iterator();
        while (it.hasNext() && count <= maxSatellites) {
            if (it.next().getSnr() != 0) count++;
        }
        return count;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                gpsStatus = true;
                dispatch();
                break;
            // Started and stopped events are ignored, so they do not end the check.
            case GpsStatus.GPS_EVENT_STARTED:
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                gpsStatus = (SystemClock.elapsedRealtime() - mLastLocationMillis) < GPS_TIMEOUT;
                dispatch();
                break;
        }
    }

    @SuppressLint("MissingPermission")
    public void startCheck() {
        // Reset on every start so that a reused checker reports false unless a fix or an early
        // update arrives.
        gpsStatus = false;
        mLastLocationMillis = SystemClock.elapsedRealtime();
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                locationManager.registerGnssStatusCallback(callback);
            } else {
                locationManager.addGpsStatusListener(this);
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dispatch();
                }
            }, GPS_TIMEOUT);
        } catch (Exception e) {
            e.printStackTrace();
            dispatch();
        }
    }

    /**
     * Also usable by the owner to cancel a check; removeCallbacksAndMessages(null) drops the
     * pending timeout as well.
     */
    public void stopCheck() {
        if (Build.VERSION.SDK_INT >= 24) {
            locationManager.unregisterGnssStatusCallback(callback);
        } else {
            locationManager.removeGpsStatusListener(this);
        }
        handler.removeCallbacksAndMessages(null);
    }

    public interface OnGpsLoseListener {
        void onGpsStatusChange(boolean hasGps);
    }
}
