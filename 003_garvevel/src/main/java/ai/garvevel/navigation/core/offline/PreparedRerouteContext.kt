/*
 * Holds the prepared state for a reroute: the active leg, the original route context, and the
 * selected D point's boundary index, distances, coordinate, selection mode and kind, plus optional
 * guidance and proof requirements. The primary constructor derives dSelectionKind from
 * dSelectionMode and builds a "legacy:" dIdentity from kD and windowEndM. The fromBuild factory
 * instead reads kD, candidateBandEndM and windowEndM from the route context's corridor window and
 * builds a "d2:" identity that also carries the kind's wireValue. Contexts built directly and
 * through fromBuild therefore get different identity formats unless an identity is supplied.
 */
package ai.garvevel.navigation.core.offline

import java.util.Locale

/**
 * Prepared reroute context.
 *
 * Tracks the derived boundaries and the corridor window of the original route.
 */
internal data class PreparedRerouteContext(
    val activeLegIndex: Int,
    // Original-route context with its corridor window.
    val routeContext: OriginalRouteContextSnapshot,
    // Derived boundary index and distances.
    val kD: Int,
    val candidateBandEndM: Double,
    val dSelectionEndM: Double,
    val windowEndM: Double,
    // Coordinate of the selected D point.
    val dCoordinate: LatLon,
    // Preparation-time D selection mode.
    val dSelectionMode: DSelectionMode,
    val dSearchTier: DSearchTier = DSearchTier.INITIAL_400M,
    val maneuverRisk: ManeuverRisk = ManeuverRisk.R0,
    val guidanceEnvelope: GuidanceEnvelope? = null,
    val approachProofRequirement: ApproachProofRequirement? = null,
    // Ingress footprint reserved while a prepared payload is retained.
    val ingressBytes: Int,
    val dContractVersion: Int = 1,
    val dSelectionKind: DSelectionKind = when (dSelectionMode) {
        /**
         * LEG_END and IN_STEP_BOUNDARY map to the kinds of the same name, and every other mode
         * falls to COMPLETE_BOUNDARY, so a newly added mode becomes COMPLETE_BOUNDARY unless it is
         * listed here.
         */
        DSelectionMode.LEG_END -> DSelectionKind.LEG_END
        DSelectionMode.IN_STEP_BOUNDARY -> DSelectionKind.IN_STEP_BOUNDARY
        else -> DSelectionKind.COMPLETE_BOUNDARY
    },
    val dIdentity: String = "legacy:$kD:${String.format(Locale.US, "%.3f", windowEndM)}",
    val tailGuidanceClosure: TailGuidanceClosure? = null,
    val corridorContinuityRequirement: CorridorContinuityProofRequirement? = null,
    val splitDescriptor: StepSplitDescriptor? = null,
    val dSelectionDiagnostics: DSelectionDiagnostics? = null
) {
    // The factory keeps the corridor-window values and the identity format consistent for contexts
    // built through it.
    companion object {
        /**
         * Build a prepared reroute context from the route context's corridor window.
         *
         * `kD`, `candidateBandEndM` and `windowEndM` are taken from the corridor window;
         * when [dIdentity] is null, one is derived from the selection kind and the window end.
         */
        fun fromBuild(
            activeLegIndex: Int,
            routeContext: OriginalRouteContextSnapshot,
            dSelectionEndM: Double,
            dCoordinate: LatLon,
            dSelectionMode: DSelectionMode,
            dSearchTier: DSearchTier = DSearchTier.INITIAL_400M,
            maneuverRisk: ManeuverRisk = ManeuverRisk.R0,
            guidanceEnvelope: GuidanceEnvelope? = null,
            approachProofRequirement: ApproachProofRequirement? = null,
            ingressBytes: Int,
            dContractVersion: Int = 1,
            dSelectionKind: DSelectionKind = when (dSelectionMode) {
                // This repeats the constructor's mapping and must stay in step with it, because
                // fromBuild always passes dSelectionKind explicitly and the constructor's default
                // never applies.
                DSelectionMode.LEG_END -> DSelectionKind.LEG_END
                DSelectionMode.IN_STEP_BOUNDARY -> DSelectionKind.IN_STEP_BOUNDARY
                else -> DSelectionKind.COMPLETE_BOUNDARY
            },
            dIdentity: String? = null,
            tailGuidanceClosure: TailGuidanceClosure? = null,
            corridorContinuityRequirement: CorridorContinuityProofRequirement? = null,
            splitDescriptor: StepSplitDescriptor? = null,
            dSelectionDiagnostics: DSelectionDiagnostics? = null
        ): PreparedRerouteContext {
            // The corridor window is the only source for kD, candidateBandEndM and windowEndM
            // here, while the caller's dSelectionEndM is stored separately and may differ from
            // windowEndM.
            val w = routeContext.corridorWindow
            val kWin = w.kWinEnd
            val candidateBandEndM = w.candidateBandEndM
            val windowEndM = w.windowEndM
            // For kWinEnd 7 and windowEndM 1234.5678, this gives "d2:<wireValue>:7:1234.568".
            // Locale.US keeps the decimal separator a period on every device.
            val identity = dIdentity
                ?: "d2:${dSelectionKind.wireValue}:${w.kWinEnd}:${String.format(Locale.US, "%.3f", w.windowEndM)}"
            // Passing every argument explicitly means neither constructor default for
            // dSelectionKind nor for dIdentity takes effect.
            return PreparedRerouteContext(
                activeLegIndex = activeLegIndex,
                routeContext = routeContext,
                kD = kWin,
                candidateBandEndM = candidateBandEndM,
                dSelectionEndM = dSelectionEndM,
                windowEndM = windowEndM,
                dCoordinate = dCoordinate,
                dSelectionMode = dSelectionMode,
                dSearchTier = dSearchTier,
                maneuverRisk = maneuverRisk,
                guidanceEnvelope = guidanceEnvelope,
                approachProofRequirement = approachProofRequirement,
                ingressBytes = ingressBytes,
                dContractVersion = dContractVersion,
                dSelectionKind = dSelectionKind,
                dIdentity = identity,
                tailGuidanceClosure = tailGuidanceClosure,
                corridorContinuityRequirement = corridorContinuityRequirement,
                splitDescriptor = splitDescriptor,
                dSelectionDiagnostics = dSelectionDiagnostics
            )
        }
    }
}
