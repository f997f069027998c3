/*
 * Turns one route leg into a single shape for offline matching, and maps each step to where it
 * starts and ends along that shape. fromRouteLeg is the only way to build an instance. It decodes
 * each step's polyline and joins the results into one point list, noting the first and last vertex
 * index of each step. It then builds the cumulative distances once and shares them between the
 * projector and the per-step along arrays. After that, project, stepIndexCoveringStart,
 * stepIndexCoveringEnd and encodeWindow only read this fixed data, so their answers are always
 * measured in the same along-leg meters.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.LegStep
import ai.garvevel.kits.directions.models.RouteLeg
import ai.garvevel.navigation.core.offline.guidance.LatLng

/**
 * Immutable single-leg geometry model for offline matching.
 *
 * Holds the active leg's steps, the concatenated leg shape, the cumulative
 * along-leg distance at each shape vertex, an indexed projector over the
 * shape, and the per-step start/end points and along distances.
 *
 * Instances are built through [Companion.fromRouteLeg], which requires every
 * [LegStep] to decode via [Polyline6Codec.decodePlausiblePoints] to at least
 * 2 vertices. The one tolerated exception is a terminal `arrive` step with
 * missing / degenerate geometry: it is folded onto the last vertex of the
 * preceding geometry, so its start and end along distances are equal and it
 * contributes zero length.
 */
internal class ActiveLegGeometryIndex private constructor(
    /** Active leg steps in route order. */
    val steps: List<LegStep>,
    /** Active leg shape points in route order. */
    val shapePoints: List<LatLng>,
    /** Cumulative along-leg distance (m) at each [shapePoints] slot. */
    val shapePrefixM: DoubleArray,
    /** Indexed projector over [shapePoints] / [shapePrefixM]; backs [project]. */
    private val projectionIndex: ShapeAlongProjection.SegmentIndex,
    /** Leg-shape-relative start point per step. Synthetic arrive steps use the real preceding geometry point. */
    private val stepStartPoints: List<LatLng?>,
    /** Leg-shape-relative end point per step. Synthetic arrive steps use the real preceding geometry point. */
    private val stepEndPoints: List<LatLng?>,
    /** Cumulative along-leg distance (m) at the start of each step, i.e. at the step's first shape vertex. */
    val stepStartAlongM: DoubleArray,
    /** Cumulative along-leg distance (m) at the end of each step, i.e. at the step's last shape vertex. */
    val stepEndAlongM: DoubleArray,
) {
    /** Total length of the active leg shape = [shapePrefixM][last]. */
    val legEndAlongM: Double get() = shapePrefixM.last()

    /** Active leg's final shape vertex. */
    val legEndPoint: LatLng get() = shapePoints.last()

    /**
     * Project ([lat], [lon]) onto the active leg shape.
     *
     * Returns [ShapeAlongProjection.ProjectionResult] describing the
     * projection onto the leg shape.
     */
    fun project(lat: Double, lon: Double): ShapeAlongProjection.ProjectionResult =
        projectionIndex.project(lat, lon)

    /**
     * Variant of [project] that also returns the projection statistics
     * of [ShapeAlongProjection.IndexedProjectionResult].
     */
    internal fun projectWithStats(
        lat: Double,
        lon: Double
    ): ShapeAlongProjection.IndexedProjectionResult =
        projectionIndex.projectWithStats(lat, lon)

    /**
     * Returns the stored start for the step. fromRouteLeg fills every entry (with the shared last
     * vertex for a folded arrive step), so the exception is raised only for an index outside the
     * step list.
     */
    fun stepStartPoint(index: Int): LatLng =
        stepStartPoints.getOrNull(index)
            ?: throw IllegalArgumentException("active leg step $index has no real geometry start")

    /**
     * Same lookup as stepStartPoint for the step's end. For a folded arrive step this is the same
     * point as its start.
     */
    fun stepEndPoint(index: Int): LatLng =
        stepEndPoints.getOrNull(index)
            ?: throw IllegalArgumentException("active leg step $index has no real geometry end")

    /**
     * Index of the first step whose [stepEndAlongM] is `>= alongM`
     * (within [ALONG_EPSILON_M]) — i.e. the step covering `alongM` on
     * the way to the leg's end. `alongM` is clamped to the leg length.
     */
    fun stepIndexCoveringStart(alongM: Double): Int {
        require(steps.isNotEmpty()) { "active leg steps empty" }
        // Clamping maps negative distances to the first step and distances past the end to the leg
        // end. Example with step ends 100, 250, 250 (step 2 a folded arrive) and alongM 250.0005:
        // this clamps to 250, and step 1 is returned before the zero-length arrive step.
        val clamped = alongM.coerceIn(0.0, legEndAlongM)
        for (i in stepEndAlongM.indices) {
            // The tolerance keeps tiny overshoots on the current step. With a step end of 100.0
            // and alongM 100.0008, the test is 100.0 >= 99.9998, so that step is still returned
            // rather than the next one.
            if (stepEndAlongM[i] >= clamped - ALONG_EPSILON_M) return i
        }
        // No step ends at or after alongM: fall back to the last step.
        return steps.lastIndex
    }

    /**
     * Index of the last step that has a real start point and whose
     * [stepStartAlongM] is `<= alongM` (within [ALONG_EPSILON_M]);
     * 0 when no step qualifies. `alongM` is clamped to the leg length.
     */
    fun stepIndexCoveringEnd(alongM: Double): Int {
        require(steps.isNotEmpty()) { "active leg steps empty" }
        val clamped = alongM.coerceIn(0.0, legEndAlongM)
        // The last step whose start has not passed the anchor is the one
        // the anchor is currently on. Steps that start exactly at the
        // anchor stay included.
        var endIdx = 0
        // Step start distances never decrease, because the shape only grows during construction.
        // Keeping the last match therefore gives the furthest step already begun. With starts 0,
        // 100, 250, 250 and alongM 250, this returns step 3, the arrive step, where
        // stepIndexCoveringStart would return step 1.
        for (i in stepStartAlongM.indices) {
            if (stepStartPoints[i] != null &&
                stepStartAlongM[i] <= clamped + ALONG_EPSILON_M) {
                endIdx = i
            }
        }
        // The first step always starts at shape index 0, whose along distance is 0, and the
        // clamped value is at least 0, so step 0 qualifies whenever its start point is present.
        return endIdx
    }

    internal companion object {
        private const val ALONG_EPSILON_M = 1e-3

        /**
         * Strict constructor from a route leg.
         *
         * Every step in [leg].steps must have a decodable geometry
         * polyline (≥ 2 vertices) EXCEPT a terminal `arrive` step that
         * follows real geometry. Anything else raises
         * [IllegalArgumentException] with a descriptive message.
         */
        fun fromRouteLeg(leg: RouteLeg): ActiveLegGeometryIndex {
            // A missing steps list is treated as empty and rejected by the next check.
            val localSteps = leg.steps().orEmpty()
            require(localSteps.isNotEmpty()) { "active leg steps empty" }
            val points = ArrayList<LatLng>()
            val stepStartPoints = ArrayList<LatLng?>(localSteps.size)
            // Pre-filling with null lets the loop assign entries by step index instead of
            // appending in order.
            repeat(localSteps.size) { stepStartPoints += null }
            val stepEndPoints = ArrayList<LatLng?>(localSteps.size)
            repeat(localSteps.size) { stepEndPoints += null }
            // -1 marks an index not yet set. Every step either sets both entries or fails a
            // require, so no -1 reaches the shapePrefixM lookup below.
            val startIndices = IntArray(localSteps.size) { -1 }
            val endIndices = IntArray(localSteps.size) { -1 }

            for ((index, step) in localSteps.withIndex()) {
                val encoded = step.geometry()?.trim().orEmpty()
                // Plausibility-filtered decode; fewer than 2 remaining
                // vertices means the step has no usable geometry.
                val decoded = Polyline6Codec.decodePlausiblePoints(encoded)
                if (decoded.size < 2) {
                    // Only a terminal arrive step may lack geometry, and
                    // only when real geometry precedes it; it is folded
                    // onto the last preceding vertex.
                    val last = localSteps.lastIndex
                    val isTerminalArrive = index == last &&
                        step.maneuver()?.type().equals("arrive", ignoreCase = true)
                    require(isTerminalArrive) { "active leg step $index geometry missing or invalid" }
                    // This rejects a leg whose only step is an arrive without geometry, because
                    // there is no vertex to fold it onto.
                    require(points.isNotEmpty()) { "active leg terminal arrive has no preceding geometry" }
                    stepStartPoints[index] = points.last()
                    stepEndPoints[index] = points.last()
                    startIndices[index] = points.lastIndex
                    endIndices[index] = points.lastIndex
                    continue
                }
                // The first step with geometry seeds the shape. Its start is always shape index 0,
                // which is what makes step 0 start at along distance 0.
                if (points.isEmpty()) {
                    points += decoded
                    startIndices[index] = 0
                } else if (points.last() == decoded.first()) {
                    // Share the boundary vertex with the previous step.
                    startIndices[index] = points.lastIndex
                    // Dropping the repeated vertex avoids a zero-length segment at the join.
                    // Example: the previous step ends at index 9 on point P and the next decodes
                    // to [P, Q, R]. The step starts at 9 and ends at 11.
                    points += decoded.drop(1)
                } else {
                    points += decoded
                    // Steps that do not touch are appended whole, so the jump between them becomes
                    // a shape segment. Example: the previous step ends at index 9 and the next
                    // decodes to [S, T]. Size becomes 12, so the start is 12 - 2 = 10, and the
                    // step's start along is the prefix at 10, not 9.
                    startIndices[index] = points.size - decoded.size
                }
                stepStartPoints[index] = decoded.first()
                stepEndPoints[index] = decoded.last()
                endIndices[index] = points.lastIndex
            }

            require(points.size >= 2) { "active leg geometry not decodable" }
            // These prefix distances are computed once and used by the projector, the step along
            // arrays and encodeWindow, so all of them agree on distances.
            val shapePrefixM = ShapeAlongProjection.buildShapePrefixM(points)
            return ActiveLegGeometryIndex(
                steps = localSteps,
                shapePoints = points,
                shapePrefixM = shapePrefixM,
                projectionIndex = ShapeAlongProjection.SegmentIndex(points, shapePrefixM),
                stepStartPoints = stepStartPoints,
                stepEndPoints = stepEndPoints,
                stepStartAlongM = DoubleArray(localSteps.size) { i ->
                    shapePrefixM[startIndices[i]]
                },
                stepEndAlongM = DoubleArray(localSteps.size) { i ->
                    shapePrefixM[endIndices[i]]
                },
            )
        }
    }

    /**
     * Encode the active-leg shape sub-window between two along-leg
     * distances as a polyline string.
     */
    fun encodeWindow(startAlongM: Double, endAlongM: Double): String =
        ShapeAlongProjection.encodeShapeWindow(
            points = shapePoints,
            shapePrefixM = shapePrefixM,
            windowStartM = startAlongM,
            windowEndM = endAlongM,
        )
}
