package ai.garvevel.navigation.core.instrumentation;

import ai.garvevel.maps.Garvevel;

/**
 * Holds the collector host and service name used to build the OpenTelemetry trace exporter.
 */
public class NBTelemetryConfiguration {

    /**
     * Host used when no override pair is given; an app or test points it at its own collector.
     */
    private static volatile String defaultHost = "telemetry.example";

    private final String host;
    private final String serviceName;

    public static void setDefaultHost(String host) {
        defaultHost = host;
    }

    public NBTelemetryConfiguration(String host, String serviceName) {
        this.host = host;
        this.serviceName = serviceName;
    }

    /**
     * Default host and service name, used when no override pair is given.
     */
    public NBTelemetryConfiguration() {
        this.host = defaultHost;
        this.serviceName = "Navigation";
    }

    /**
     * The access key is read on every call, so a key set later is picked up. A host given with its
     * scheme (e.g. "http://127.0.0.1:4318") keeps it; a bare host is reached over HTTPS.
     */
    public String getConfigurationServerEndpoint() {
        String base = host.startsWith("http://") || host.startsWith("https://") ? host : "https://" + host;
        return String.format("%s/v1/traces?key=%s", base, Garvevel.getAccessKey());
    }

    public String getServiceName() {
        return serviceName;
    }
}
