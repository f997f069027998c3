package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.StepMappingKind

/**
 * Mapping of a source Step onto an output Step, with geometry ranges in meters.
 */
internal data class StepSourceMapping(
    val sourceStepIndex: Int,
    val outputStepIndex: Int,
    val mappingKind: StepMappingKind,
    val sourceGeometryFromM: Double,
    val sourceGeometryToM: Double,
    val outputGeometryFromM: Double,
    val outputGeometryToM: Double,
)
