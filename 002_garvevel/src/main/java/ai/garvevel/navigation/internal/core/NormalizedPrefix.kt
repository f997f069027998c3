/*
 * Bundles a mutable list of business steps with an optional proven temporary terminal.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.kits.directions.models.LegStep

internal data class NormalizedPrefix(
    val businessSteps: ArrayList<LegStep>,
    val temporaryTerminal: ProvenTemporaryTerminal?
)
