/*
 * A latitude/longitude pair reported inside telemetry events, serialized by Gson as
 * {"latitude":..,"longitude":..}.
 */
package ai.garvevel.navigation.core.instrumentation.v2;

public final class SimpleLocation {
    public final double latitude;
    public final double longitude;

    public SimpleLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
