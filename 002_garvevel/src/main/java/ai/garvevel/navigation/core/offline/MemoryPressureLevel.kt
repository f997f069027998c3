/*
 * Declares two enum constants, Moderate (ordinal 0) and Aggressive (ordinal 1).
 */
package ai.garvevel.navigation.core.offline

public enum class MemoryPressureLevel {
    Moderate,
    Aggressive
}
