/*
 * Turns the active leg of a route into a bounded corridor window and a PreparedRerouteContext.
 * build checks the leg index and hands the leg to buildFromActiveLeg. That method finds current
 * progress along the leg and derives the window start, the candidate band end and three growing
 * selection ends from it. It then asks DeterministicDSelector for a point D and cuts the step list
 * and encoded geometry from the window start to D. The result must pass byte and step caps before
 * it is packed. buildLegEndFallbackContext builds a smaller context that only records the leg end
 * and the later legs.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.kits.directions.models.RouteLeg
import kotlin.math.max
import kotlin.math.min

/**
 * Maps the full [DirectionsRoute] to an offline reroute corridor window on the **active leg**.
 *
 * Window shape (along-leg distances from current progress, all capped at the leg end):
 * - windowStartM = last_on_route_along_m - windowBackwardM (not below 0)
 * - candidateBandEndM = last_on_route_along_m + windowForwardM
 * - tier ends: e0 = candidateBandEndM + maxFrontExtensionM, e1 >= candidateBandEndM + 1000 m,
 *   e2 >= candidateBandEndM + 2000 m
 * - windowEndM = along-leg position of the selected D, which must lie in [candidateBandEndM, tier end].
 *
 * Returned [BuildResult.prepared] includes a [PreparedRerouteContext] slice used by hot path.
 */
internal object CorridorWindowBuilder {

    /**
     * Cap on the estimated JSON length of the corridor leg; a larger window makes
     * buildFromActiveLeg throw.
     */
    private const val MAX_INGRESS_BYTES = 512 * 1024
    /**
     * Cap on the number of ingress steps copied into the window; more steps also make the build
     * throw.
     */
    private const val MAX_STEPS = 256

    data class BuildResult(
        val prepared: PreparedRerouteContext
    )

    /**
     * Build the corridor window and the [PreparedRerouteContext] for the active leg.
     */
    fun build(
        baseRoute: DirectionsRoute,
        activeLegIndex: Int,
        lastOnRouteLat: Double,
        lastOnRouteLon: Double,
        windowBackwardM: Int = 3000,
        windowForwardM: Int = 5000,
        maxFrontExtensionM: Int = 400,
        allowRecoverableD: Boolean = true,
        activeLegGeometry: ActiveLegGeometryIndex? = null,
        lastOnRouteAlongM: Double? = null,
    ): BuildResult {
        /**
         * A route with null legs is treated as having none, so any index then fails the range
         * check below.
         */
        val legs = baseRoute.legs().orEmpty()
        if (activeLegIndex !in legs.indices) {
            throw IllegalArgumentException("activeLegIndex out of range")
        }
        val fullLeg = legs[activeLegIndex]
        return buildFromActiveLeg(
            fullLeg = fullLeg,
            activeLegIndex = activeLegIndex,
            baselineLegCount = legs.size,
            lastOnRouteLat = lastOnRouteLat,
            lastOnRouteLon = lastOnRouteLon,
            windowBackwardM = windowBackwardM,
            windowForwardM = windowForwardM,
            maxFrontExtensionM = maxFrontExtensionM,
            allowRecoverableD = allowRecoverableD,
            activeLegGeometryOverride = activeLegGeometry,
            lastOnRouteAlongM = lastOnRouteAlongM,
        )
    }

    /**
     * Builds no window and selects no D; it only records the active leg's end position and end
     * point, and which later legs stay unchanged.
     */
    fun buildLegEndFallbackContext(
        baseRoute: DirectionsRoute,
        activeLegIndex: Int,
    ): PreparedLegEndFallbackContext {
        val legs = baseRoute.legs().orEmpty()
        require(activeLegIndex in legs.indices) { "activeLegIndex out of range" }
        val geom = ActiveLegGeometryIndex.fromRouteLeg(legs[activeLegIndex])
        // Example: with 4 legs and active index 1, the untouched downstream indices are [2, 3]; on
        // the last leg the list is empty.
        return PreparedLegEndFallbackContext(
            activeLegIndex = activeLegIndex,
            baselineLegCount = legs.size,
            passthroughLegIndices =
                (activeLegIndex + 1 until legs.size).toList(),
            legEndAlongM = geom.legEndAlongM,
            legEnd = LatLon(geom.legEndPoint.lat, geom.legEndPoint.lng),
        )
    }

    private fun buildFromActiveLeg(
        fullLeg: RouteLeg,
        activeLegIndex: Int,
        baselineLegCount: Int,
        lastOnRouteLat: Double,
        lastOnRouteLon: Double,
        windowBackwardM: Int,
        windowForwardM: Int,
        maxFrontExtensionM: Int,
        allowRecoverableD: Boolean,
        activeLegGeometryOverride: ActiveLegGeometryIndex?,
        lastOnRouteAlongM: Double?,
    ): BuildResult {
        val steps = fullLeg.steps().orEmpty()
        if (steps.isEmpty()) {
            throw IllegalArgumentException("active leg steps empty")
        }
        // A geometry index passed in by the caller is used as is; otherwise one is built from the
        // leg here.
        val legIndex =
            activeLegGeometryOverride ?: ActiveLegGeometryIndex.fromRouteLeg(fullLeg)
        val legEndAlongM = legIndex.legEndAlongM
        // A known along-leg distance takes precedence and is clamped to [0, leg end]; the last
        // on-route coordinate is projected onto the leg only when that distance is null.
        val progress =
            lastOnRouteAlongM?.coerceIn(0.0, legEndAlongM)
                ?: legIndex.project(lastOnRouteLat, lastOnRouteLon).alongM
        // Example: progress 1200 m with windowBackwardM 3000 gives a start of 0, not -1800.
        val windowStartM = (progress - windowBackwardM).coerceAtLeast(0.0)
        val candidateBandEndM = min(progress + windowForwardM, legEndAlongM)
        // Tier ends grow monotonically and never pass the leg end.
        val selectionEnd0M = min(candidateBandEndM + maxFrontExtensionM, legEndAlongM)
        // The max keeps e1 at or above e0 when maxFrontExtensionM is over 1000; with 1500, e1
        // equals e0 at band end + 1500.
        val selectionEnd1M = min(max(selectionEnd0M, candidateBandEndM + 1000.0), legEndAlongM)
        val selectionEnd2M = min(max(selectionEnd1M, candidateBandEndM + 2000.0), legEndAlongM)
        val selection =
            DeterministicDSelector.select(
                geometry = legIndex,
                windowStartM = windowStartM,
                candidateBandEndM = candidateBandEndM,
                e0M = selectionEnd0M,
                e1M = selectionEnd1M,
                e2M = selectionEnd2M,
            )
        val selected = selection.selected
        // Without a selected D there is no window end, so the build throws instead of returning a
        // context.
        if (selected == null ||
            (!allowRecoverableD && selected.candidate.searchTier == DSearchTier.RECOVERABLE)
        ) {
            throw IllegalStateException("no_guidance_usable_d")
        }
        val d = selected.candidate
        // The tier that found D decides which selection end the checks below compare against;
        // RECOVERABLE shares e2, and ADAPTIVE_TAIL may reach the leg end itself.
        val selectionEndM =
            when (d.searchTier) {
                DSearchTier.INITIAL_400M -> selectionEnd0M
                DSearchTier.EXPANDED_1000M -> selectionEnd1M
                DSearchTier.EXPANDED_2000M,
                DSearchTier.RECOVERABLE,
                -> selectionEnd2M
                DSearchTier.ADAPTIVE_TAIL -> legEndAlongM
            }
        // The window ends exactly at D, not at the selection end.
        val windowEndM = d.alongM
        val kWinStart = legIndex.stepIndexCoveringStart(windowStartM)
        val kDStart = d.kD
        val kCandidateBandEnd = legIndex.stepIndexCoveringEnd(candidateBandEndM)

        // These guards reject a D in a step before the window start's step, before the candidate
        // band end, or past its tier's end; the 0.001 m slack absorbs floating-point rounding.
        require(kDStart >= kWinStart) { "corridor window step range empty" }
        require(candidateBandEndM <= windowEndM + 0.001) { "candidate_band_end_m must not exceed window_end_m" }
        require(windowEndM <= selectionEndM + 0.001) { "window_end_m must not exceed D selection end" }

        // When D splits a step, the copied steps run through the split step; otherwise they run
        // through D's step index, capped at the last step.
        val kDEnd = d.splitDescriptor?.splitStepIndex ?: min(kDStart, steps.lastIndex)
        val ingressSteps =
            (kWinStart..kDEnd).map { idx ->
                if (idx == kDEnd && d.splitDescriptor != null) {
                    DCandidateGenerator.clippedIngressStep(steps[idx], legIndex, idx, d.alongM)
                } else {
                    IngressStepSnapshot.fromLegStep(steps[idx])
                }
            }
        // The geometry is cut by distance from the window start to D, independent of step
        // boundaries; a blank result is treated as an encoding failure.
        val windowGeom = legIndex.encodeWindow(windowStartM, windowEndM)
        if (windowGeom.isBlank()) {
            throw IllegalArgumentException("corridor window geometry encode failed")
        }
        val corridorLeg =
            CorridorLegSnapshot(
                steps = ingressSteps,
                geometry = windowGeom,
            )
        // kWinEnd is D's own step index kDStart, even when the copied steps end at a split step
        // index.
        val corridor =
            CorridorWindowSnapshot(
                windowStartM = windowStartM,
                windowEndM = windowEndM,
                candidateBandEndM = candidateBandEndM,
                kWinStart = kWinStart,
                kWinEnd = kDStart,
                kCandidateBandEnd = kCandidateBandEnd,
                leg = corridorLeg,
            )
        // The downstream index list and leg end are derived the same way as in
        // buildLegEndFallbackContext.
        val context =
            OriginalRouteContextSnapshot(
                activeLegIndex = activeLegIndex,
                baselineLegCount = baselineLegCount,
                corridorWindow = corridor,
                passthroughLegIndices =
                    (activeLegIndex + 1 until baselineLegCount).toList(),
                legEndAlongM = legEndAlongM,
                legEnd =
                    LatLon(legIndex.legEndPoint.lat, legIndex.legEndPoint.lng),
            )
        // Both caps are checked only after all snapshots are built, so an oversized window is
        // rejected after a full build.
        val ingressBytes = estimateIngressBytes(corridorLeg)
        if (ingressBytes > MAX_INGRESS_BYTES) {
            throw IllegalArgumentException("corridor_ingress_bytes_exceeded")
        }
        if (ingressSteps.size > MAX_STEPS) {
            throw IllegalArgumentException("corridor_window_max_steps_exceeded")
        }
        // Maps the candidate's kind one-to-one onto the mode stored in the prepared context; both
        // are passed on below.
        val selectionMode =
            when (d.kind) {
                DSelectionKind.COMPLETE_BOUNDARY -> DSelectionMode.COMPLETE_BOUNDARY
                DSelectionKind.IN_STEP_BOUNDARY -> DSelectionMode.IN_STEP_BOUNDARY
                DSelectionKind.LEG_END -> DSelectionMode.LEG_END
            }
        // The arguments are positional, so their order must follow fromBuild's parameter list; the
        // selector's diagnostics travel along with the chosen candidate.
        val prepared =
            PreparedRerouteContext.fromBuild(
                activeLegIndex,
                context,
                selectionEndM,
                d.coordinate,
                selectionMode,
                d.searchTier,
                ManeuverRisk.R0,
                null,
                null,
                ingressBytes,
                2,
                d.kind,
                selected.stableIdentity,
                d.closure,
                d.continuityRequirement,
                d.splitDescriptor,
                selection.diagnostics,
            )
        return BuildResult(
            prepared = prepared,
        )
    }

    /**
     * Size is the serializer's estimated JSON length of the corridor leg, the same measure that
     * MAX_INGRESS_BYTES is compared against.
     */
    private fun estimateIngressBytes(corridorLeg: CorridorLegSnapshot): Int {
        return RerouteBoundarySerializer.estimateCorridorLegJsonLength(corridorLeg)
    }

}
