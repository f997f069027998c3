/*
 * A raw GPS fix as kept in the session's buffer and sent with reroute events: position, accuracy,
 * bearing, speed and the fix time (UTC ISO-8601). Copying the values lets the Location itself be
 * reused by the location engine.
 */
package ai.garvevel.navigation.core.instrumentation.v2;

import ai.garvevel.kits.core.constants.Constants;

import android.location.Location;

public final class LocationPoint {
    public final double latitude;
    public final double longitude;
    public final double altitude;
    public final float accuracy;
    public final float bearing;
    public final float speed;
    public final String timestamp;

    public LocationPoint(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = location.getAltitude();
        accuracy = location.getAccuracy();
        bearing = location.getBearing();
        speed = location.getSpeed();
        timestamp = Constants.DATE_FORMAT.format(location.getTime());
    }
}
