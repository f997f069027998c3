/*
 * Selects between metric and imperial measurement units.
 */
package ai.garvevel.navigation.core.offline.bamboo

enum class UnitSystem {
    METRIC,
    IMPERIAL,
}
