/*
 * Lists the selection modes a reroute response may name, each with its wire string and an
 * attachesTail flag that is false only for the two leg-end modes.
 */
package ai.garvevel.navigation.core.offline

enum class RerouteSelectionMode(val wireValue: String, val attachesTail: Boolean) {
    ANCHOR("anchor", attachesTail = true),
    MID_SEGMENT("mid_segment", attachesTail = true),
    MANEUVER_BOUNDARY("maneuver_boundary", attachesTail = true),
    BREAK_LOCATION("break_location", attachesTail = true),
    LEG_END_SHORT_CIRCUIT("leg_end_short_circuit", attachesTail = false),
    LEG_END_FALLBACK("leg_end_fallback", attachesTail = false);

    companion object {
        /**
         * The value is trimmed and lowercased before matching, so " Anchor " maps to ANCHOR, and a
         * value with no match throws.
         */
        fun fromWire(value: String): RerouteSelectionMode {
            val normalized = value.trim().lowercase()
            return entries.firstOrNull { it.wireValue == normalized }
                ?: throw IllegalArgumentException("unsupported reroute selection_mode: $value")
        }
    }
}
