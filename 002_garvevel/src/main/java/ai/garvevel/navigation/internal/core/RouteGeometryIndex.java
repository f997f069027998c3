/*
 * Bundles precomputed route geometry: coordinates, points with their distances, a polyline index,
 * and per-step start and end points, point indices and offsets. The constructor stores every
 * reference as given, so the lists and arrays are shared with the caller. The step accessors
 * return one step's start or end point and throw when it is absent.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.navigation.core.offline.GeometryMetric;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class RouteGeometryIndex {
    public final GeometryMetric geometryMetric;
    public final List coordinates;
    public final ArrayList<LatLng2> points;
    public final double[] distances;
    public final PolylineIndex geometryIndex;
    public final ArrayList stepStarts;
    public final ArrayList stepEnds;
    public final int[] stepStartIndices;
    public final int[] stepEndIndices;
    public final double[] stepStartOffsets;
    public final double[] stepEndOffsets;

    public RouteGeometryIndex(GeometryMetric geometryMetric, List coordinates, ArrayList<LatLng2> points, double[] distances, PolylineIndex geometryIndex, ArrayList stepStarts, ArrayList stepEnds, int[] stepStartIndices, int[] stepEndIndices, double[] stepStartOffsets, double[] stepEndOffsets) {
        this.geometryMetric = geometryMetric;
        this.coordinates = coordinates;
        this.points = points;
        this.distances = distances;
        this.geometryIndex = geometryIndex;
        this.stepStarts = stepStarts;
        this.stepEnds = stepEnds;
        this.stepStartIndices = stepStartIndices;
        this.stepEndIndices = stepEndIndices;
        this.stepStartOffsets = stepStartOffsets;
        this.stepEndOffsets = stepEndOffsets;
    }

    public LatLng2 getStepStart(int index) {
        // getOrNull turns an out-of-range index into null, so a missing step and a null entry both
        // throw. For example, with three starts, index 3 fails with "active leg step 3 has no real
        // geometry start".
        Object start = CollectionsKt.getOrNull(this.stepStarts, index);
        if (start != null) {
            return (LatLng2) start;
        } else {
            String message = "active leg step " + index + " has no real geometry start";
            throw new IllegalArgumentException(message.toString());
        }
    }

    public LatLng2 getStepEnd(int index) {
        Object end = CollectionsKt.getOrNull(this.stepEnds, index);
        if (end != null) {
            return (LatLng2) end;
        } else {
            String message = "active leg step " + index + " has no real geometry end";
            throw new IllegalArgumentException(message.toString());
        }
    }
}
