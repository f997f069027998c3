package ai.garvevel.navigation.internal.core

/**
 * Disposition of one original Step.
 */
internal data class CompleteStepDisposition(
    val stepIndex: Int,
    val predecessorStepIndex: Int?,
    val stepStartAlongM: Double,
    val stepEndAlongM: Double,
    val maneuverType: String,
    val status: String,
    val stage: String,
    val reason: String?,
)
