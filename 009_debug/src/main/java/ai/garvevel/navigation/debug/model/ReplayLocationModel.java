/*
 * Holds one location fix as plain mutable fields, each written by a setter and, for most fields,
 * read back by a getter. Nothing is validated or converted on the way in, so every value keeps
 * exactly what the caller passed.
 */
package ai.garvevel.navigation.debug.model;

/**
 * One location fix as written into a report. importRecord reads latitude, longitude, altitude,
 * speed, bearing, time, accuracy and provider back by these names.
 */
public class ReplayLocationModel {
    /**
     * Latitude and longitude are stored as given; nothing checks that they fall within ±90 and
     * ±180.
     */
    private double latitude;
    private double longitude;
    private double altitude;
    private float speed;
    private float bearing;
    /**
     * Kept as the raw long the caller set; the model does not interpret its unit or epoch.
     */
    private long time;
    private String provider;
    private boolean haveAccuracy;
    /**
     * Stored apart from haveAccuracy, so when setAccuracy is never called it keeps Java's default
     * of 0 whatever the flag says.
     */
    private float accuracy;
    private boolean hasBearingAccuracy;
    /**
     * Paired with hasBearingAccuracy in the same way as accuracy with haveAccuracy; each value is
     * set on its own.
     */
    private float bearingAccuracyDegrees;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setHaveAccuracy(boolean haveAccuracy) {
        this.haveAccuracy = haveAccuracy;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setHasBearingAccuracy(boolean hasBearingAccuracy) {
        this.hasBearingAccuracy = hasBearingAccuracy;
    }

    public float getBearingAccuracyDegrees() {
        return bearingAccuracyDegrees;
    }

    public void setBearingAccuracyDegrees(float bearingAccuracyDegrees) {
        this.bearingAccuracyDegrees = bearingAccuracyDegrees;
    }
}
