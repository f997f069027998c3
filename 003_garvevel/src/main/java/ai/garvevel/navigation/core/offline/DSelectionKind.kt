/*
 * Defines three candidate kinds, each paired with a lowercase wire string, and parses wire text
 * back into a kind.
 */
package ai.garvevel.navigation.core.offline

import java.util.Locale

enum class DSelectionKind(val wireValue: String) {
    LEG_END("leg_end"),
    COMPLETE_BOUNDARY("complete_boundary"),
    IN_STEP_BOUNDARY("in_step_boundary");

    companion object {
        /**
         * Trims and lowercases the input before comparing, so " LEG_END " gives LEG_END; text
         * matching no wire value throws IllegalArgumentException quoting the raw input.
         */
        fun fromWire(value: String): DSelectionKind {
            // Locale.ROOT keeps case folding independent of the device locale, so a Turkish locale
            // cannot turn "I" into a dotless i.
            val normalized = value.trim().lowercase(Locale.ROOT)
            return entries.firstOrNull { it.wireValue == normalized }
                ?: throw IllegalArgumentException("unsupported d_selection_kind: $value")
        }
    }
}
