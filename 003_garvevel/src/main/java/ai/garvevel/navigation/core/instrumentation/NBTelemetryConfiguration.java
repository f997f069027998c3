/*
 * Holds the trace collector host and service name, with defaults when built without arguments, and
 * derives the upload endpoint from the host.
 */
package ai.garvevel.navigation.core.instrumentation;

import ai.garvevel.maps.Garvevel;

public class NBTelemetryConfiguration {

    private final String host;
    private final String serviceName;

    public NBTelemetryConfiguration(String host, String serviceName) {
        this.host = host;
        this.serviceName = serviceName;
    }

    public NBTelemetryConfiguration() {
        this.host = "traces.example";
        this.serviceName = "Navigation";
    }

    public String getConfigurationServerEndpoint() {
        // Yields an HTTPS URL on path /v1/traces, carrying the current access key as the key query
        // parameter.
        return String.format("https://%s/v1/traces?key=%s", host, Garvevel.getAccessKey());
    }

    public String getServiceName() {
        return serviceName;
    }
}
