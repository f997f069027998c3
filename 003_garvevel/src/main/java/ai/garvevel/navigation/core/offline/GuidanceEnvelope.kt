/*
 * Holds one guidance event: its start, maneuver and end indices, the index owning each guidance
 * field, its fingerprint, and optional group and lead-distance data.
 */
package ai.garvevel.navigation.core.offline

/**
 * Defaults are computed at construction, so owners {VOICE to 5} gives ownerEvidence {VOICE to
 * [5]}; copy() keeps the old group indices and evidence even if kManeuver changes.
 */
internal data class GuidanceEnvelope(
    val kGuidanceStart: Int,
    val kManeuver: Int,
    val kGuidanceEnd: Int,
    val owners: Map<GuidanceField, Int>,
    val fingerprint: GuidanceEventFingerprint,
    /**
     * Resolver fields: defaults fall back to the single maneuver index and one evidence entry per owner.
     */
    val groupStartIndex: Int = kManeuver,
    val groupEndIndex: Int = kManeuver,
    val ownerEvidence: Map<GuidanceField, List<Int>> = owners.mapValues { listOf(it.value) },
    val dLeadBeforeGroupM: Double? = null,
    val dLeadBeforeGroupStepCount: Int? = null,
    val tailFirstManeuverType: String? = null
)
