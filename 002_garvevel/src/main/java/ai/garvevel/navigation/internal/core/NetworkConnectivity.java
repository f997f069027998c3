/*
 * Reports whether the device currently has usable internet, probing through the application
 * context that Garvevel supplies.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.maps.Garvevel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Synchronous {@link ConnectivityManager} probe, evaluated on the calling
 * thread. Returns {@code false} quietly if no context or no
 * {@link ConnectivityManager} is reachable.
 */
public final class NetworkConnectivity {
  public static final NetworkConnectivity INSTANCE = new NetworkConnectivity();

  @SuppressWarnings({"MissingPermission"})
  public static boolean isNetworkAvailable() {
    // Any exception while fetching the context counts as offline instead of propagating.
    Context context = null;
    try {
      context = Garvevel.getApplicationContext();
    } catch (Exception ignored) {
      // fall through to false
    }
    if (context == null) {
      return false;
    }
    Object service = context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing service, or an object of another type, yields null and therefore false.
    ConnectivityManager connectivityManager =
        service instanceof ConnectivityManager ? (ConnectivityManager) service : null;
    if (connectivityManager == null) {
      return false;
    }
    // Runtime failures from the connectivity queries are caught and reported as offline.
    try {
      // API 23 and later need an active network that both offers internet and is validated, so a
      // connected network without working internet reports false.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
          return false;
        }
        NetworkCapabilities capabilities =
            connectivityManager.getNetworkCapabilities(network);
        if (capabilities == null) {
          return false;
        }
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
      } else {
        // Older releases only check that the active network reports being connected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
          return false;
        }
        return networkInfo.isConnected();
      }
    } catch (RuntimeException ignored) {
      // treat as offline
      return false;
    }
  }
}
