/*
 * One raw GPS fix the user travelled through, kept with its accuracy and bearing and sent with a
 * reroute request so the routing service can see the path actually driven. Gson writes it from
 * its public fields: {"latitude":..,"longitude":..,"accuracy":..,"bearing":..}.
 */
package ai.garvevel.navigation.core.routefetcher;

import java.io.Serializable;

public class TravelledRawLocation implements Serializable {
    public double latitude;
    public double longitude;
    public float accuracy;
    public float bearing;

    public TravelledRawLocation(double latitude, double longitude, float accuracy, float bearing) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.bearing = bearing;
    }
}
