package ai.garvevel.navigation.core.offline;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import ai.garvevel.maps.Garvevel;
import ai.garvevel.navigation.ui.DefaultOfflineConfigs;
import ai.garvevel.navigation.ui.NBNavigation;
import ai.garvevel.stubs.server.OfflineRegionServer;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import java.io.IOException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Shared set-up of the offline tests. The map SDK's regional offline client keeps the first maps
 * URL for the whole JVM, so every offline test uses this one region server (four regions around
 * 48.1, 11.5, listed under "United States"); each test gets a freshly initialized engine whose data
 * root lies in that test's own files directory.
 */
final class OfflineTestEnvironment {
    private static OfflineRegionServer server;

    private OfflineTestEnvironment() {
    }

    static synchronized OfflineRegionServer server() throws IOException {
        if (server == null) {
            server = OfflineRegionServer.start("United States", 11.2, 47.9, 11.9, 48.3);
        }
        return server;
    }

    /** Wi-Fi, unmetered network; the offline engine initialized against the shared server. */
    static void initializeOffline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        useNetwork(NetworkCapabilities.TRANSPORT_WIFI, true);
        Garvevel.getInstance(app, "test-key");
        DefaultOfflineConfigs.setBaseUrl(server().baseUrl());
        NBNavigation.setRuntimeConfig(RouteMode.SMART, OfflineDownloadNetworkPolicy.WIFI_ONLY);
        Result<Void> init = new Result<>();
        NBNavigation.initializeOffline(init);
        init.value();
    }

    /** Shuts the engine down if one is registered and puts the routing mode back to SMART. */
    static void shutdownOffline() throws Exception {
        NBNavigation.setRuntimeConfig(RouteMode.SMART, OfflineDownloadNetworkPolicy.WIFI_ONLY);
        if (NBNavigation.getOfflineNavigationSdk() != null) {
            Result<Void> shutdown = new Result<>();
            NBNavigation.shutdown(shutdown);
            shutdown.await();
        }
    }

    static void useNetwork(int transport, boolean unmetered) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        if (unmetered) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Idles the main looper until the condition holds, at most 15 s. */
    static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A task callback that is awaited on the test thread. */
    static final class Result<T> implements NBNavigationTaskCallback<T> {
        private volatile boolean done;
        private volatile T value;
        private volatile Throwable error;

        @Override
        public void onSuccess(T value) {
            this.value = value;
            done = true;
        }

        @Override
        public void onError(Throwable error) {
            this.error = error;
            done = true;
        }

        Result<T> await() throws InterruptedException {
            idleUntil(() -> done);
            assertTrue("no answer", done);
            return this;
        }

        T value() throws InterruptedException {
            await();
            if (error != null) {
                throw new AssertionError("failed: " + error, error);
            }
            return value;
        }

        NBNavigationApiException error() throws InterruptedException {
            await();
            if (!(error instanceof NBNavigationApiException)) {
                fail("expected an NBNavigationApiException, got " + (error != null ? error : "success " + value));
            }
            return (NBNavigationApiException) error;
        }
    }
}
