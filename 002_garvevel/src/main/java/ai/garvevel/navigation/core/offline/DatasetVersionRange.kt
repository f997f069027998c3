/*
 * Holds a minimum and maximum dataset version, both kept as plain strings.
 */
package ai.garvevel.navigation.core.offline

data class DatasetVersionRange(
    val min: String,
    val max: String
)
