/*
 * Decides whether telemetry may go out: only to a configured endpoint and only while the device
 * has a network that the system validated as reaching the internet. Without a context, a
 * connectivity service or the permission to read it, the gate is closed.
 */
package ai.garvevel.navigation.core.instrumentation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

public final class TelemetryNetworkGate {
    private final Context context;
    private final String endpoint;

    public TelemetryNetworkGate(Context context, String endpoint) {
        this.context = context;
        this.endpoint = endpoint;
    }

    /**
     * Read on every export, so a network that comes or goes is noticed at the next batch.
     */
    public boolean isOpen() {
        return !TextUtils.isEmpty(endpoint) && hasValidatedInternet(context);
    }

    public static boolean hasValidatedInternet(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network active = manager.getActiveNetwork();
                if (active == null) {
                    return false;
                }
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(active);
                return capabilities != null
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
            @SuppressWarnings("deprecation")
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            return false;
        }
    }
}
