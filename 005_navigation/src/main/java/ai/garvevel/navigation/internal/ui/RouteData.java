/*
 * Carries one route's metadata, profile, steps, coordinates and distances in final fields, and
 * checks them against each other in isValid. The pointCount field sets the required lengths of the
 * arrays. The stored valid flag is not read by isValid.
 */
package ai.garvevel.navigation.internal.ui;

import java.util.ArrayList;

public final class RouteData {
    public final LocationSnapshot routeMetadata;
    public final String profile;
    public final int routeIndex;
    public final ArrayList steps;
    public final double[] longitudes;
    public final double[] latitudes;
    public final double[] waypointDistances;
    public final double[] legDistances;
    public final double totalDistance;
    public final int pointCount;
    public final int stepIndexLimit;
    public final int legCount;
    public final boolean valid;

    public RouteData(LocationSnapshot routeMetadata, String profile, int routeIndex, ArrayList steps, double[] longitudes, double[] latitudes, double[] waypointDistances, double[] legDistances, double totalDistance, int pointCount, int stepIndexLimit, int legCount, boolean valid) {
        this.routeMetadata = routeMetadata;
        this.profile = profile;
        this.routeIndex = routeIndex;
        this.steps = steps;
        this.longitudes = longitudes;
        this.latitudes = latitudes;
        this.waypointDistances = waypointDistances;
        this.legDistances = legDistances;
        this.totalDistance = totalDistance;
        this.pointCount = pointCount;
        this.stepIndexLimit = stepIndexLimit;
        this.legCount = legCount;
        this.valid = valid;
    }

    /**
     * The check fails on any null among profile, steps or the four arrays, or if pointCount is
     * below 2. It also fails if steps and the three point arrays hold fewer than pointCount
     * entries, or legDistances fewer than pointCount-1. totalDistance must be finite and positive,
     * and routeMetadata must have a location, the same profile and routeIndex, and a finite
     * positive distance no larger than totalDistance. For example, pointCount 3 needs legDistances
     * of length 2 or more. A null routeMetadata throws NullPointerException here.
     */
    public static boolean isValid(RouteData data) {
        if (data.profile == null || data.steps == null || data.longitudes == null || data.latitudes == null || data.waypointDistances == null || data.legDistances == null || data.pointCount < 2 || data.steps.size() < data.pointCount || data.longitudes.length < data.pointCount || data.latitudes.length < data.pointCount || data.waypointDistances.length < data.pointCount || data.legDistances.length < data.pointCount - 1 || (!Double.isFinite(data.totalDistance)) || data.totalDistance <= (double)0.0F || data.routeMetadata.location == null || !data.profile.equals(data.routeMetadata.profile) || data.routeIndex != data.routeMetadata.routeIndex || (!Double.isFinite(data.routeMetadata.distance)) || (double)data.routeMetadata.distance <= (double)0.0F || !((double)data.routeMetadata.distance <= data.totalDistance)) {
            return false;
        }
        return true;
    }
}
