/*
 * Derives a stable lowercase hex SHA-256 identifier for a rejoin candidate. computeFingerprint
 * first validates each field and the combinations allowed per kind. It then writes the fields as
 * fixed key=value lines, with distances in millimetres and coordinates in 1e-7 degrees, so
 * floating differences below those units give the same fingerprint.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.RejoinCandidateKind
import ai.garvevel.navigation.core.offline.RejoinTargetRole
import java.security.MessageDigest
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

internal object RejoinFingerprints {
    fun computeFingerprint(
        kind: RejoinCandidateKind,
        searchExpansionIndex: Int,
        rejoinAlongM: Double,
        rejoinCoordinate: LatLon,
        targetStepIndex: Int,
        predecessorStepIndex: Int?,
        targetStepOffsetM: Double?,
        targetRole: RejoinTargetRole
    ): String {
        require(searchExpansionIndex in 1..5)
        require(rejoinAlongM.isFinite() && rejoinAlongM >= 0.0)
        require(
            !(abs(rejoinCoordinate.latitude) > 90.0) && !(abs(rejoinCoordinate.longitude) > 180.0)
        )
        // Rejects only a coordinate where both latitude and longitude are within 1e-6 of zero;
        // either one alone near zero is allowed.
        require(
            !rejoinCoordinate.latitude.isNearZero() || !rejoinCoordinate.longitude.isNearZero()
        )
        require(targetStepIndex >= 0)
        require(predecessorStepIndex == null || predecessorStepIndex >= 0)
        // A complete boundary needs a predecessor step, an in-step candidate has none, and only an
        // in-step candidate carries a step offset.
        require(kind != RejoinCandidateKind.COMPLETE_BOUNDARY || predecessorStepIndex != null)
        require(kind != RejoinCandidateKind.IN_STEP || predecessorStepIndex == null)
        require((kind == RejoinCandidateKind.IN_STEP) == (targetStepOffsetM != null))
        if (kind == RejoinCandidateKind.COMPLETE_BOUNDARY) {
            require(targetRole == RejoinTargetRole.ORDINARY)
        }
        if (kind == RejoinCandidateKind.IN_STEP) {
            // For in-step candidates the leg-initial role and step 0 imply each other in both
            // directions.
            require((targetStepIndex == 0) == (targetRole == RejoinTargetRole.LEG_INITIAL))
        }

        val canonical =
            buildString {
                appendLine("rejoin-v2")
                appendLine("candidate_kind=${kind.value}")
                appendLine("target_role=${targetRole.value}")
                appendLine("search_expansion_index=$searchExpansionIndex")
                // Example: 123.4567 m becomes 123456.7 mm and rounds to 123457.
                appendLine("rejoin_along_mm=${(rejoinAlongM * 1000.0).roundHalfUp()}")
                appendLine("rejoin_lat_e7=${(rejoinCoordinate.latitude * 1e7).roundHalfUp()}")
                appendLine("rejoin_lon_e7=${(rejoinCoordinate.longitude * 1e7).roundHalfUp()}")
                appendLine("target_step_index=$targetStepIndex")
                // -1 marks a missing predecessor and cannot collide with a real index, because
                // those are required to be non-negative.
                appendLine("predecessor_step_index=${predecessorStepIndex ?: -1}")
                // The last field uses append, not appendLine, so the hashed text has no trailing
                // newline.
                append(
                    "target_step_offset_mm=" +
                        "${targetStepOffsetM?.let { (it * 1000.0).roundHalfUp() } ?: -1L}"
                )
            }
        val bytes =
            MessageDigest.getInstance("SHA-256")
                .digest(canonical.toByteArray(Charsets.UTF_8))
        // Masking to 0..255 stops negative bytes from sign-extending, so every byte gives exactly
        // two hex digits and the result is 64 characters.
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private fun Double.roundHalfUp(): Long {
        require(isFinite())
        // Ties round away from zero: 2.5 gives 3 and -2.5 gives -3.
        return if (this >= 0.0) floor(this + 0.5).toLong() else ceil(this - 0.5).toLong()
    }

    private fun Double.isNearZero(): Boolean = abs(this) < 1e-6
}
