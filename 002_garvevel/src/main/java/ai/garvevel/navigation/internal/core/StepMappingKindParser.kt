/*
 * Parses a mapping_kind string into a StepMappingKind by exact, case-sensitive comparison with
 * each entry's value.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.StepMappingKind

/**
 * If several entries share a value, the first in declaration order wins.
 */
internal object StepMappingKindParser {
    /**
     * Returns the [StepMappingKind] whose value equals [value].
     *
     * @throws IllegalArgumentException when no kind matches [value]
     */
    fun parseStepMappingKind(value: String): StepMappingKind =
        StepMappingKind.entries.firstOrNull { it.value == value }
            ?: throw IllegalArgumentException("unsupported mapping_kind: $value")
}
