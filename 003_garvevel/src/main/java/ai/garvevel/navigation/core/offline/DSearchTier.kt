/*
 * Lists the tiers the D selector searches, each mapped to a fixed string.
 */
package ai.garvevel.navigation.core.offline

/**
 * D-selection search tier; [wireValue] is its serialized form.
 */
enum class DSearchTier(val wireValue: String) {
    INITIAL_400M("e0"),
    EXPANDED_1000M("e1"),
    EXPANDED_2000M("e2"),
    ADAPTIVE_TAIL("adaptive_tail"),
    RECOVERABLE("recoverable"),
}
