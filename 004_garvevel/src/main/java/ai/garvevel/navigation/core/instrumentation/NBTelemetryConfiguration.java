package ai.garvevel.navigation.core.instrumentation;

import ai.garvevel.maps.Garvevel;

/**
 * Holds the collector host and service name used to build the OpenTelemetry trace exporter.
 */
public class NBTelemetryConfiguration {

    private final String host;
    private final String serviceName;

    public NBTelemetryConfiguration(String host, String serviceName) {
        this.host = host;
        this.serviceName = serviceName;
    }

    /**
     * Default host and service name, used when no override pair is given.
     */
    public NBTelemetryConfiguration() {
        this.host = "telemetry.example";
        this.serviceName = "Navigation";
    }

    /**
     * The access key is read on every call, so a key set later is picked up.
     */
    public String getConfigurationServerEndpoint() {
        return String.format("https://%s/v1/traces?key=%s", host, Garvevel.getAccessKey());
    }

    public String getServiceName() {
        return serviceName;
    }
}
