/*
 * Pairs TemporaryTerminalStep evidence with a LegStep held alongside it.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.kits.directions.models.LegStep

internal data class ProvenTemporaryTerminal(
    val evidence: TemporaryTerminalStep,
    val step: LegStep
)
