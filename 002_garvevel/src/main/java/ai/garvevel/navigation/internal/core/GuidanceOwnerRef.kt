package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.GuidanceField

/** Reference from a guidance field event to the step that owns it. */
internal data class GuidanceOwnerRef(
    val field: GuidanceField,
    val ownerStepIndex: Int,
    val targetStepIndex: Int?,
    val eventOrdinal: Int,
)
